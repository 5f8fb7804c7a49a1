/*
 * Tests the needle screen. Fixes fed to it draw the distance and either a needle or a ten-metre
 * ring, and sensor events set the compass azimuth. Opened from a link, it offers set, save and
 * cancel, then list and map. metres computes the expected distance from the shared current fix,
 * shown lists the visible buttons, and open starts the screen with a view intent. Destinations are
 * stored as raw long bits in the "destination" preferences, which AppTest's saved reads back.
 */
package com.cyberel.getbackthere;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

public class GoThereActivityTest extends AppTest {

    /**
     * Reads CurrentLocation.currentLocation, so call it only after feed has stored a fix;
     * distanceBetween writes into distance[0], which is rounded to whole metres as the screen
     * draws it.
     */
    private static long metres(double latitude, double longitude) {
        float[] distance = new float[1];
        Location.distanceBetween(CurrentLocation.currentLocation.getLatitude(), CurrentLocation.currentLocation.getLongitude(), latitude, longitude, distance);
        return Math.round(distance[0]);
    }

    private static String shown(Activity go) {
        String shown = "";
        // The fixed id order makes the result list visible buttons in this order, space separated,
        // such as "button_set button_save button_cancel".
        for (int id : new int[]{R.id.button_set, R.id.button_save, R.id.button_cancel, R.id.button_list, R.id.button_map})
            if (go.findViewById(id).getVisibility() == View.VISIBLE)
                shown += go.getResources().getResourceEntryName(id) + " ";
        return shown.trim();
    }

    private static GoThereActivity open(String link) {
        return start(GoThereActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void needlePointsToTheDestinationAndRingsWithinTenMetres() {
        Intent extras = new Intent().putExtra("destLatitude", 1.0).putExtra("destLongitude", 2.0).putExtra("destName", "Home");
        GoThereActivity go = start(GoThereActivity.class, extras);
        // At 0.01 degree of latitude from 1, 2, the fix is about 1.1 km away, so the needle is
        // drawn.
        feed(go, fix(GPS_PROVIDER, 1.01, 2, 5, 1000));
        assertEquals(metres(1, 2) + " m, Home, needle", drawn(go));
        // At 0.00005 degree, about 5.6 m away, the fix is under ten metres, so the ring replaces
        // the needle.
        feed(go, fix(GPS_PROVIDER, 1.00005, 2, 5, 2000));
        assertEquals(metres(1, 2) + " m, Home, ring", drawn(go));

        // Written as raw bits to match how the screen reads them; with a null intent the screen
        // falls back to these stored values, and metres still measures from the last fed fix.
        destination().edit().putLong("destLatitude", Double.doubleToRawLongBits(3.0))
                .putLong("destLongitude", Double.doubleToRawLongBits(4.0)).commit();
        // With no name, a device throws from drawText(null) and the catch skips it; Robolectric's canvas writes "null".
        assertEquals(metres(3, 4) + " m, null, needle", drawn(start(GoThereActivity.class, null)));
    }

    @Test
    public void sensorEventsTurnTheNeedle() throws Exception {
        // Both sensors are registered before the screen starts, so it can find them and attach its
        // listeners.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        start(GoThereActivity.class, null);
        // mOrientation is static, hence get(null); index 0 is the azimuth.
        Field orientation = GoThereActivity.class.getDeclaredField("mOrientation");
        orientation.setAccessible(true);
        float[] azimuth = new float[2];
        for (int i = 0; i < 2; i++) {
            // Gravity along z means the device lies flat; the field points along +y on the first
            // pass, giving azimuth 0, and along +x on the second, a quarter turn whose sign the
            // assert ignores.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.8f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, i == 0 ? new float[]{0, 20, -40} : new float[]{20, 0, -40}).build());
            azimuth[i] = ((float[]) orientation.get(null))[0];
        }
        assertEquals(0, azimuth[0], 0.01);
        assertEquals(Math.PI / 2, Math.abs(azimuth[1]), 0.01);
    }

    @Test
    public void linkSetKeepsTheLinkedPlaceAndCancelCloses() {
        String link = "http://apps.example/place/?lat=1.5&lng=2.5&name=Home";
        // Cancel must close the screen without storing a destination.
        GoThereActivity go = open(link);
        click(go, R.id.button_cancel);
        assertTrue(go.isFinishing());
        assertFalse(destination().contains("destLatitude"));

        go = open(link);
        assertEquals("button_set button_save button_cancel", shown(go));
        // Set stores the linked 1.5, 2.5, shows "OK", and swaps the buttons to save, list and map
        // while the screen stays open.
        click(go, R.id.button_set);
        assertEquals(1.5, saved("destLatitude"), 0);
        assertEquals(2.5, saved("destLongitude"), 0);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertEquals("button_save button_list button_map", shown(go));
        assertFalse(go.isFinishing());
    }

    @Test
    public void linkSaveLogsTheLinkedPlaceAndOpensItsDetail() throws Exception {
        GoThereActivity go = open("http://apps.example/place/?lat=1.5&lng=2.5&name=Home");
        // Saving from a link also stores the destination, and it asks to start the detail screen,
        // which is started here by hand from that intent.
        click(go, R.id.button_save);
        assertEquals(1.5, saved("destLatitude"), 0);
        DetailActivity detail = start(DetailActivity.class, next(go));
        assertEquals("Home", detail.edtTitle.getText().toString());
        assertEquals(2.5, detail.sensors.getDouble("longitude"), 0);

        // An empty name is logged as "Point"; rows come newest first, so this one leads the list.
        click(open("http://apps.getbackthere.example/get_back_there/?lat=-1&lng=-2&name="), R.id.button_save);
        assertEquals(Arrays.asList("Point|/point|null", "Home|/point|null"), rows());
    }

    @Test
    public void linkWithoutLatitudeChangesNothing() {
        // With no lat parameter, save logs and starts nothing, and set stores nothing but closes
        // the screen.
        GoThereActivity go = open("http://apps.example/place/?lng=2&name=Home");
        click(go, R.id.button_save);
        assertTrue(rows().isEmpty());
        assertNull(next(go));
        click(go, R.id.button_set);
        assertFalse(destination().contains("destLatitude"));
        assertTrue(go.isFinishing());
    }

    @Test
    public void listAndMapOpenAndClose() {
        int[] buttons = {R.id.button_list, R.id.button_map};
        Class<?>[] screens = {ListActivity.class, MapsActivity.class};
        for (int i = 0; i < 2; i++) {
            // With no extras and no link, each of list and map starts its own screen and closes
            // this one.
            GoThereActivity go = start(GoThereActivity.class, null);
            assertEquals("button_set button_list button_map", shown(go));
            click(go, buttons[i]);
            assertEquals(screens[i].getName(), next(go).getComponent().getClassName());
            assertTrue(go.isFinishing());
        }
    }
}
