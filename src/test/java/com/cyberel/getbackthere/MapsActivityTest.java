/*
 * Tests the map screen: markers for the position, logged photos and the destination, an outline
 * through the logged vertices, a camera driven by fixes and sensors, and taps on markers. entries
 * finds the map fragment's first child view, whose children stand for the map's entries and are
 * tagged with their Marker or Polygon. shown turns those tags into text, and log stores a fix and
 * logs a photo or a vertex there.
 */
package com.cyberel.getbackthere;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class MapsActivityTest extends AppTest {

    private static String at(LatLng place) {
        // Uses Double's text form, so 1 prints as "(1.0,...)".
        return "(" + place.latitude + "," + place.longitude + ")";
    }

    private static ViewGroup entries(MapsActivity maps) {
        SupportMapFragment map = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        return (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
    }

    /** The map's entries: each marker's title and place, each polygon's points. */
    private static String shown(MapsActivity maps) {
        String shown = "";
        for (int i = 0; i < entries(maps).getChildCount(); i++) {
            Object tag = entries(maps).getChildAt(i).getTag();
            // Any tag that is not a Marker is cast to Polygon.
            if (tag instanceof Marker)
                shown += ((Marker) tag).getTitle() + at(((Marker) tag).getPosition());
            else
                for (LatLng point : ((Polygon) tag).getPoints())
                    shown += at(point);
            shown += " ";
        }
        return shown.trim();
    }

    /**
     * The photo name includes the latitude in Double's form, such as geo1.0.jpg.
     */
    private static void log(double latitude, boolean vertex) {
        CurrentLocation.currentLocation = fix(GPS_PROVIDER, latitude, 2, 5, 1000);
        if (vertex)
            CurrentLocation.insertVertice();
        else
            CurrentLocation.insertPhoto("file:///sdcard/Images/geo" + latitude + ".jpg");
    }

    @Test
    public void showsPositionPhotosOutlineAndDestination() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // @Before cleared the current fix, so the position comes from the last known network fix;
        // once a GPS last-known fix exists, it is shown instead.
        shadowOf(locations).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 7, 7, 50, 1000));
        assertEquals("You are here(7.0,7.0)", shown(start(MapsActivity.class, null)));
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 8, 8, 5, 1000));
        assertEquals("You are here(8.0,8.0)", shown(start(MapsActivity.class, null)));

        // The photos sit at 1 and 3 and the vertices at 2, 4 and 5, then a point is logged at 5
        // with the fix still at 5, 2.
        log(1, false);
        log(2, true);
        log(3, false);
        log(4, true);
        log(5, true);
        CurrentLocation.insertPoint();
        destination().edit().putLong("destLatitude", Double.doubleToRawLongBits(9.0)).commit();
        // The expected text holds the position at the current fix, one Foto marker per photo,
        // oldest first, and one outline through the vertices in logged order, with no entry for
        // the point. The destination has no stored longitude, so longBitsToDouble(0) reads it as
        // 0.0.
        assertEquals("You are here(5.0,2.0) Foto(1.0,2.0) Foto(3.0,2.0) (2.0,2.0)(4.0,2.0)(5.0,2.0) dest.(9.0,0.0)",
                shown(start(MapsActivity.class, null)));
        Intent extras = new Intent().putExtra("destLatitude", 6.0).putExtra("destLongitude", 6.0);
        // Extras override the stored destination; the replaceAll keeps only the last entry.
        assertEquals("dest.(6.0,6.0)", shown(start(MapsActivity.class, extras)).replaceAll(".* ", ""));
    }

    @Test
    public void sensorsTurnTheCameraAndFixesMoveThePosition() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        CurrentLocation.currentLocation = fix(GPS_PROVIDER, 1, 2, 5, 1000);
        MapsActivity maps = start(MapsActivity.class, null);
        SupportMapFragment map = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        // Starting with a current fix puts the camera there, with bearing 0 and zoom 21.
        assertEquals(0, map.getMap().getCameraPosition().bearing, 0);
        assertEquals(21, map.getMap().getCameraPosition().zoom, 0);

        // A network fix 1000 ms newer than the GPS fix is rejected despite its accuracy, and the
        // later GPS fix at 1.5 is accepted and moves the marker.
        feed(maps, fix(NETWORK_PROVIDER, 3, 3, 1, 2000));
        feed(maps, fix(GPS_PROVIDER, 1.5, 2, 5, 3000));
        assertEquals("You are here(1.5,2.0)", shown(maps));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.8f}).build());
        // A field along +x turns the bearing a quarter turn, 90 degrees of either sign within 0.5,
        // while the target and zoom stay put.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{20, 0, -40}).build());
        assertEquals(90, Math.abs(map.getMap().getCameraPosition().bearing), 0.5);
        assertEquals("(1.5,2.0)", at(map.getMap().getCameraPosition().target));
        assertEquals(21, map.getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void tappingAMarkerShowsItsSnippetAndGoesThere() {
        log(1, false);
        destination().edit().putLong("destLatitude", Double.doubleToRawLongBits(9.0)).commit();
        MapsActivity maps = start(MapsActivity.class, null);
        String[] snippets = {"Photo", "destination"};
        double[] latitudes = {1, 9};
        for (int i = 0; i < 2; i++) {
            // After "You are here": the photo, the outline, the destination.
            entries(maps).getChildAt(1 + 2 * i).performClick();
            // The tap toasts the marker's snippet and then asks to start the needle screen at that
            // marker's latitude.
            assertEquals(snippets[i], ShadowToast.getTextOfLatestToast());
            Intent go = next(maps);
            assertEquals(GoThereActivity.class.getName(), go.getComponent().getClassName());
            assertEquals(latitudes[i], go.getDoubleExtra("destLatitude", 0), 0);
        }
    }
}
