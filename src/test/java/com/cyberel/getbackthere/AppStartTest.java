/*
 * Starts every launcher screen of the app and checks how shared links resolve, all inside
 * Robolectric's Android. launchers() asks the package manager for this package's launcher
 * activities and starts each one through AppTest's start. It then hands each screen a GPS fix with
 * feed, prints the visible texts with the recursive print, and checks the accuracy line.
 * sharedLinksOpenGoThere() resolves view intents against the manifest's filters only, and starts
 * no activity. AppTest's @Before clears the shared current fix, so the first screen starts with no
 * fix.
 */
package com.cyberel.getbackthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * S1: Android's part, played by Robolectric. The README's start command runs launchers(), which
 * finds the launcher entries through the package manager, starts each, feeds one GPS fix and
 * prints what each screen shows.
 */
public class AppStartTest extends AppTest {

    @Test
    public void launchers() throws Exception {
        // The cast fails unless the Robolectric application is the app's own Application class;
        // the assertSame then ties the static getContext to this same instance.
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getContext());
        // setPackage limits resolution to this app's activities, and the intent serves as the
        // template that each entry copies.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> started = new ArrayList<String>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Copying main keeps its action, category and package, and setClassName pins the one
            // entry, so each screen gets the intent a launcher would send.
            Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
            // asSubclass throws ClassCastException if a launcher entry is not an Activity.
            Activity screen = start(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent);
            // The fix time grows by 1000 ms per screen already started (1000, then 2000), so the
            // second fix is newer than the shared current fix left by the first screen and passes
            // the newer-GPS rule.
            feed(screen, fix(LocationManager.GPS_PROVIDER, -34.6, -58.4, 8, 1000 + 1000 * started.size()));
            System.out.println("== " + screen.getTitle() + " (" + entry.activityInfo.name + ")");
            print(screen.getWindow().getDecorView());
            // Accuracy 8 in the fix must read exactly "Accuracy: 8 m ", trailing space included,
            // on every launcher screen.
            assertEquals("Accuracy: 8 m ", ((TextView) screen.findViewById(R.id.layout_top)).getText().toString());
            started.add(screen.getClass().getSimpleName());
        }
        // Sorting makes the check independent of the order in which the package manager lists
        // entries.
        Collections.sort(started);
        assertEquals("[GoThereActivity, SetActivity]", started.toString());
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE returns before its children are
     * visited, so a hidden group's whole subtree is left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and EditTexts are TextView subclasses, so their labels print too.
        if (view instanceof TextView)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void sharedLinksOpenGoThere() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The filter matches scheme, host and path, not the query, so an empty name still
        // resolves.
        for (String link : new String[]{"http://apps.getbackthere.example/get_back_there/?lat=1&lng=2&name=",
                "http://apps.example/place/?lat=1&lng=2&name=Home"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> found = packages.queryIntentActivities(view, 0);
            // Exactly one match; a second activity claiming the same link would fail here.
            assertEquals(1, found.size());
            assertEquals(GoThereActivity.class.getName(), found.get(0).activityInfo.name);
        }
        // This intent has another path and no BROWSABLE category, and it must match no activity at
        // all.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/other/?lat=1&lng=2"));
        assertTrue(packages.queryIntentActivities(other, 0).isEmpty());
    }
}
