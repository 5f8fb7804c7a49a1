package com.cyberel.getbackthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * S1: Android's part, played by Robolectric. The README's start command runs launchers(), which
 * finds the launcher entries through the package manager, starts each, feeds one GPS fix and
 * prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void noFix() {
        CurrentLocation.currentLocation = null;
    }

    @Test
    public void launchers() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getContext());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> started = new ArrayList<String>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-34.6);
            fix.setLongitude(-58.4);
            fix.setAccuracy(8);
            fix.setTime(1000 + 1000 * started.size());
            shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + screen.getTitle() + " (" + entry.activityInfo.name + ")");
            print(screen.getWindow().getDecorView());
            assertEquals("Accuracy: 8 m ", ((TextView) screen.findViewById(R.id.layout_top)).getText().toString());
            started.add(screen.getClass().getSimpleName());
        }
        Collections.sort(started);
        assertEquals("[GoThereActivity, SetActivity]", started.toString());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void sharedLinksOpenGoThere() {
        for (String link : new String[]{"http://apps.getbackthere.example/get_back_there/?lat=1&lng=2&name=",
                "http://apps.example/place/?lat=1&lng=2&name=Home"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
            assertEquals(1, found.size());
            assertEquals(GoThereActivity.class.getName(), found.get(0).activityInfo.name);
        }
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/other/?lat=1&lng=2"));
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(other, 0).isEmpty());
    }
}
