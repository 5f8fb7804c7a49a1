/*
 * Holds the latest accepted location fix and sensor readings in static fields and writes log rows
 * built from them into the logs table of the Logs database. Every row gets a ref made of the
 * ambient prefix plus a kind suffix, and getAll reads back only rows whose ref starts with that
 * prefix and a slash. The insert methods serialize the fix as JSON, and isBetterLocation is the
 * method here that sets that fix, deciding whether a new one replaces the stored one. All of this
 * state is static and shared by every caller.
 */
package com.cyberel.getbackthere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CurrentLocation {

    /**
     * Last fix accepted by isBetterLocation; null until its first call, and while it is null
     * sensorsJson returns an empty string.
     */
    public static Location currentLocation;
    /**
     * Prefix of every ref written here and part of the getAll filter, so changing it changes both
     * where new rows are grouped and which rows are read back.
     */
    public static String ambient = "";
    /**
     * Latest light and magnetic readings, copied into sensorsJson as they are, with no timestamp
     * of their own tying them to currentLocation.
     */
    public static float magnetic = 0, light = 0;

    /**
     * Stores a photo row with the given uri, the current fix as JSON, the current time in epoch
     * milliseconds and a localized date-time string as its description.
     */
    public static void insertPhoto(String uri) {
        Date now = new Date();
        DateFormat df = DateFormat.getDateTimeInstance();
        SQLiteDatabase db = Logs.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("time", now.getTime());
        cv.put("ref", ambient+"/photo");
        cv.put("sensors", CurrentLocation.sensorsJson());
        cv.put("title", Application.getContext().getString(R.string.photo));
        cv.put("description", df.format(now));
        cv.put("uri", uri);
        db.insert("logs", null, cv);
    }

    /**
     * Like insertPhoto without a uri, storing a vertex row under the /vertice suffix with the
     * localized vertex title.
     */
    public static void insertVertice() {
        Date now = new Date();
        DateFormat df = DateFormat.getDateTimeInstance();
        SQLiteDatabase db = Logs.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("time", now.getTime());
        cv.put("ref", ambient+"/vertice");
        cv.put("sensors", CurrentLocation.sensorsJson());
        cv.put("title", Application.getContext().getString(R.string.vertex));
        cv.put("description", df.format(now));
        db.insert("logs", null, cv);
    }

    /**
     * Like insertVertice, storing a row under the /point suffix with the localized point title.
     */
    public static void insertPoint() {
        Date now = new Date();
        DateFormat df = DateFormat.getDateTimeInstance();
        SQLiteDatabase db = Logs.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("time", now.getTime());
        cv.put("ref", ambient+"/point");
        cv.put("sensors", CurrentLocation.sensorsJson());
        cv.put("description", df.format(now));
        cv.put("title", Application.getContext().getString(R.string.point));
        db.insert("logs", null, cv);
    }

    /**
     * Stores a point for the given fix instead of currentLocation, so its JSON carries light and
     * magnetic as 0. A null or empty title falls back to the localized point string.
     */
    public static void insertPointFromLocation(Location location, String title) {
        Date now = new Date();
        DateFormat df = DateFormat.getDateTimeInstance();
        SQLiteDatabase db = Logs.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("time", now.getTime());
        cv.put("ref", ambient+"/point");
        cv.put("sensors", CurrentLocation.sensorsJsonFromLocation(location));
        cv.put("description", df.format(now));
        if(title != null && !TextUtils.isEmpty(title))
            cv.put("title", title);
        else
            cv.put("title", Application.getContext().getString(R.string.point));
        db.insert("logs", null, cv);
    }

    /**
     * Both branches run the same query and differ only in the database handle. ambient sits inside
     * a LIKE pattern, so the query matches every ref that begins with ambient followed by a slash.
     */
    public static Cursor getAll(boolean writable) {
        if(writable)
            return Logs.getInstance().getWritableDatabase().rawQuery("SELECT * FROM Logs WHERE ref LIKE ? ", new String[]{ CurrentLocation.ambient+"/%" });
        else
            return Logs.getInstance().getReadableDatabase().rawQuery("SELECT * FROM Logs WHERE ref LIKE ? ", new String[]{ CurrentLocation.ambient+"/%" });
    }
    /**
     * The Context argument is not used; the rows come from the readable database.
     */
    public static Cursor getAll(Context app) {
        return getAll(false);
    }
    /**
     * Returns whatever Logs.deleteAll returns; the Context argument is not used.
     */
    public static int deleteAll(Context app) {
        return Logs.getInstance().deleteAll();
    }

    public static Cursor getById(int id, boolean writable) {
        return Logs.getInstance().getById(id, writable);
    }

    public static Cursor getById(int id) {
        return getById(id, false);
    }

    /**
     * TWO_MIN is 120,000 ms, the window isBetterLocation uses to call a fix significantly newer or
     * older than the stored one.
     */
    private static final long TWO_MIN = 1000 * 60 * 2;
    private static final long ONE_MIN = 1000 * 60;
    private static final float MIN_ACCURACY = 25.0f;
    private static final float MIN_LAST_READ_ACCURACY = 500.0f;
    private static final float MIN_DISTANCE = 2.0f;
    private static final long FIVE_MIN = 1000 * 60 * 5;
    private static final long MEASURE_TIME = 1000 * 30;
    private static final long POLLING_FREQ = 1000 * 1;

    /**
     * Serializes currentLocation with the light and magnetic readings as JSON indented by four
     * spaces. Any exception, including one from a null currentLocation, is printed and an empty
     * string is returned.
     */
    public static String sensorsJson() {
        JSONObject sensors_json = new JSONObject();
        String s = "";
        try {
            sensors_json.put("latitude", currentLocation.getLatitude());
            sensors_json.put("longitude", currentLocation.getLongitude());
            sensors_json.put("altitude", currentLocation.getAltitude());
            sensors_json.put("hasAltitude", currentLocation.hasAltitude());
            sensors_json.put("accuracy", currentLocation.getAccuracy());
            sensors_json.put("speed", currentLocation.getSpeed());
            sensors_json.put("hasSpeed", currentLocation.hasSpeed());
            sensors_json.put("bearing", currentLocation.getBearing());
            sensors_json.put("hasBearing", currentLocation.hasBearing());
            sensors_json.put("locationTime", currentLocation.getTime());
            sensors_json.put("light", light);
            sensors_json.put("magnetic", magnetic);
            s = sensors_json.toString(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Same fields as sensorsJson but taken from the given fix, with light and magnetic written as
     * 0.
     */
    public static String sensorsJsonFromLocation(Location location) {
        JSONObject sensors_json = new JSONObject();
        String s = "";
        try {
            sensors_json.put("latitude", location.getLatitude());
            sensors_json.put("longitude", location.getLongitude());
            sensors_json.put("altitude", location.getAltitude());
            sensors_json.put("hasAltitude", location.hasAltitude());
            sensors_json.put("accuracy", location.getAccuracy());
            sensors_json.put("speed", location.getSpeed());
            sensors_json.put("hasSpeed", location.hasSpeed());
            sensors_json.put("bearing", location.getBearing());
            sensors_json.put("hasBearing", location.hasBearing());
            sensors_json.put("locationTime", location.getTime());
            sensors_json.put("light", 0);
            sensors_json.put("magnetic", 0);
            s = sensors_json.toString(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Decides whether location should replace currentLocation and stores it when it does; the
     * result says whether it was taken. The first fix is always taken and a newer GPS fix always
     * wins. While the stored fix is from GPS, a newer non-GPS fix that is at most two minutes
     * newer is rejected at once. Otherwise a fix more than two minutes newer wins, one more than
     * two minutes older loses, and the rest are judged on accuracy.
     */
    public static boolean isBetterLocation(Location location) {
        boolean isBetter = false;
        if (currentLocation == null) {
            currentLocation = location;
            isBetter = true;
        } else {
            // check whether of not the new location fix is newer or older
            long timeDelta = location.getTime() - currentLocation.getTime();
            // Example: stored fix at 0 ms and a new one at 150,000 ms give timeDelta 150,000,
            // above TWO_MIN, so the new fix is significantly newer; at -150,000 it would be
            // significantly older.
            boolean isSignificantlyNewer = timeDelta > TWO_MIN;
            boolean isSignificantlyOlder = timeDelta < -TWO_MIN;
            boolean isNewer = timeDelta > 0;

            // distance between the current and the new location fix
            float[] results = new float[2];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);

            // A newer fix from GPS returns true here without any accuracy check.
            if (isNewer) {
                if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    currentLocation = location;
                    return true;
                } else if (LocationManager.GPS_PROVIDER.equals(currentLocation.getProvider()) && !isSignificantlyNewer)
                    return isBetter;
            }

            if (isSignificantlyNewer) {
                currentLocation = location;
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A newer fix from the same provider is still taken when it is up to 200 metres
                // less accurate.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentLocation.getProvider());

                // determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // Example: stored network fix at 0 ms with accuracy 30 and a new network fix
                    // at 60,000 ms with accuracy 50 give accuracyDelta 20, which is less accurate
                    // but within 200, newer and from the same provider, so it is taken. With
                    // accuracy 300 the delta is 270 and the fix is rejected.
                    currentLocation = location;
                    isBetter = true;
                }
            }
        }

        return isBetter;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null and a non-null one do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
