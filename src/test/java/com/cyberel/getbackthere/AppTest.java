package com.cyberel.getbackthere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the app's tests share: Android's part played by Robolectric, and readers of the app's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void noFix() throws Exception {
        CurrentLocation.currentLocation = null;
        CurrentLocation.ambient = "";
        // Each test has a new application and database, so the shared helper starts again.
        Field logs = Logs.class.getDeclaredField("singleton");
        logs.setAccessible(true);
        logs.set(null, null);
    }

    static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(time * 1000000);
        return fix;
    }

    /** Hands a fix to the location listeners that the activity registered. */
    static void feed(Activity activity, Location fix) {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks an item of the activity's own options menu, as a tap on it does. */
    static void pick(Activity activity, int id) {
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        activity.onCreateOptionsMenu(popup.getMenu());
        MenuItem item = popup.getMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** What the screen's own view (behind its controls) draws: its texts, then the needle or the ring. */
    static String drawn(Activity screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        ((ViewGroup) screen.findViewById(R.id.layout_main)).getChildAt(0).draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        String texts = "";
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts += shadow.getDrawnTextEvent(i).text + ", ";
        return texts + (shadow.hasDrawnPath() ? "needle" : "") + (shadow.hasDrawnCircle() ? "ring" : "");
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static SharedPreferences destination() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("destination", Context.MODE_PRIVATE);
    }

    static double saved(String key) {
        return Double.longBitsToDouble(destination().getLong(key, 0));
    }

    static String sharedLink(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Each logged row, newest first, as "title|ref|uri". */
    static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        Cursor c = Logs.getInstance().getAllDesc();
        while (c.moveToNext())
            rows.add(c.getString(Logs.TITLE) + "|" + c.getString(Logs.REF) + "|" + c.getString(Logs.URI));
        c.close();
        return rows;
    }
}
