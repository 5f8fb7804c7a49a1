/*
 * Checks the rules beneath the screens. isBetterLocation accepts or rejects a fix by provider, age
 * and accuracy, and stores each accepted fix as the shared current one, so every assertion in that
 * test depends on those before it. getAll reads only rows whose ref carries the current ambient
 * prefix. Logs is one shared instance that returns rows newest first, and deleteAll returns how
 * many rows it removed. sensorsJson gives an empty string with no fix, and otherwise JSON with the
 * fix and the light level.
 */
package com.cyberel.getbackthere;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.cyberel.getbackthere.CurrentLocation.isBetterLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** The rules the jobs rest on: which fix counts, which rows are read, what a row's sensors hold. */
public class RulesTest extends AppTest {

    /**
     * T is the base fix time in ms, and TWO_MIN is the two-minute window, 120000 ms.
     */
    private static final long T = 10000000, TWO_MIN = 120000;

    @Test
    public void betterLocationWeighsProviderAgeAndAccuracy() {
        // With no current fix, any fix is accepted.
        assertTrue("first fix", isBetterLocation(fix(GPS_PROVIDER, 0, 0, 10, T)));
        assertTrue("newer GPS, whatever its accuracy", isBetterLocation(fix(GPS_PROVIDER, 0, 0, 100, T + 1000)));
        // The current fix is GPS at T+1000, and a network fix 1000 ms newer is rejected even at 1
        // m.
        assertFalse("newer network against GPS", isBetterLocation(fix(NETWORK_PROVIDER, 0, 0, 1, T + 2000)));
        // T+1001+TWO_MIN is 120001 ms after the current T+1000, just past the window, so it wins
        // despite 300 m accuracy.
        Location later = fix(NETWORK_PROVIDER, 0, 0, 300, T + 1001 + TWO_MIN);
        assertTrue("over two minutes newer", isBetterLocation(later));
        long now = later.getTime();
        assertFalse("over two minutes older", isBetterLocation(fix(NETWORK_PROVIDER, 0, 0, 1, now - TWO_MIN - 1)));
        assertSame(later, CurrentLocation.currentLocation);
        // The current fix is now the 300 m one, so a fix 1000 ms older at 50 m is accepted and
        // becomes current.
        assertTrue("older but more accurate", isBetterLocation(fix(NETWORK_PROVIDER, 0, 0, 50, now - 1000)));
        // 251 m against the current 50 m is 201 m worse, just past the 200 m allowance.
        assertFalse("newer, over 200 m less accurate", isBetterLocation(fix(NETWORK_PROVIDER, 0, 0, 251, now)));
        // At 60 m it is only 10 m worse, but it is newer, less accurate and from another provider,
        // so it is rejected.
        assertFalse("newer, less accurate, other provider", isBetterLocation(fix("passive", 0, 0, 60, now)));
        Location same = fix(NETWORK_PROVIDER, 0, 0, 250, now);
        // 250 m is exactly 200 m worse, newer and from the same network provider, so it is
        // accepted.
        assertTrue("newer, same provider, at most 200 m less accurate", isBetterLocation(same));
        assertSame(same, CurrentLocation.currentLocation);
    }

    @Test
    public void getAllReadsOnlyTheCurrentAmbient() {
        CurrentLocation.ambient = "home";
        CurrentLocation.insertPoint();
        CurrentLocation.ambient = "work";
        CurrentLocation.insertPoint();
        CurrentLocation.insertVertice();
        Cursor rows = CurrentLocation.getAll(false);
        String refs = "";
        while (rows.moveToNext())
            refs += rows.getString(Logs.REF) + " ";
        rows.close();
        // Only the "work" rows come back, in insertion order, each ref carrying its ambient as a
        // prefix.
        assertEquals("work/point work/vertice ", refs);
    }

    @Test
    public void logsReadNewestFirstAndDeleteAll() {
        Logs logs = Logs.getInstance();
        assertSame(logs, Logs.getInstance());
        // deleteAll on an empty table returns 0.
        assertEquals(0, logs.deleteAll());
        for (String title : new String[]{"first", "second", "third"})
            CurrentLocation.insertPointFromLocation(fix(GPS_PROVIDER, 1, 2, 5, T), title);
        assertEquals(Arrays.asList("third|/point|null", "second|/point|null", "first|/point|null"), rows());
        assertEquals(3, logs.deleteAll());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void sensorsHoldTheFixOrNothing() throws Exception {
        // With no current fix, the result is an empty string, not JSON.
        assertEquals("", CurrentLocation.sensorsJson());
        CurrentLocation.currentLocation = fix(GPS_PROVIDER, 1.5, 2.5, 5, T);
        // light is read from its static field alongside the fix, and locationTime comes from the
        // fix's time.
        CurrentLocation.light = 30;
        JSONObject sensors = new JSONObject(CurrentLocation.sensorsJson());
        assertEquals(1.5, sensors.getDouble("latitude"), 0);
        assertEquals(2.5, sensors.getDouble("longitude"), 0);
        assertEquals(5, sensors.getDouble("accuracy"), 0);
        assertEquals(T, sensors.getLong("locationTime"));
        assertEquals(30, sensors.getDouble("light"), 0);
    }
}
