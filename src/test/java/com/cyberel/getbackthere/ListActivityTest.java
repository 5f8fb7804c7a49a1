/*
 * Tests the log list screen: rows newest first above an ad banner, tapping a row to open its
 * detail, re-querying when that detail returns, and the clean menu that deletes photos and rows
 * after a confirmation. logThree logs a point, a photo and a vertex at 1, 2 as ids 1, 2 and 3.
 * lines builds each row's view from the adapter to read what the list shows.
 */
package com.cyberel.getbackthere;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class ListActivityTest extends AppTest {

    private static void logThree() {
        CurrentLocation.currentLocation = fix(GPS_PROVIDER, 1, 2, 5, 1000);
        CurrentLocation.insertPoint();
        CurrentLocation.insertPhoto("file:///sdcard/Images/geo1.jpg");
        CurrentLocation.insertVertice();
    }

    /** The list's lines as shown: "title: description". */
    private static String lines(ListActivity list) {
        ListView view = (ListView) list.findViewById(R.id.list_logs);
        ListAdapter adapter = view.getAdapter();
        String lines = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row view each time.
            android.view.View line = adapter.getView(i, null, view);
            lines += ((TextView) line.findViewById(R.id.firstLine)).getText() + ": " + ((TextView) line.findViewById(R.id.secondLine)).getText() + "\n";
        }
        return lines;
    }

    @Test
    public void listsTheRowsNewestFirstAboveTheBanner() {
        ListActivity list = start(ListActivity.class, null);
        assertEquals("", lines(list));
        assertTrue(list.findViewById(R.id.banner) instanceof AdView);

        logThree();
        // The three rows read vertex, photo, point, and each needs a non-empty description to
        // match ".+".
        assertTrue(lines(start(ListActivity.class, null)).matches("Vertex: .+\nPhoto: .+\nPoint: .+\n"));
    }

    @Test
    public void tappingARowOpensItsDetailAndTheReturnRequeries() {
        logThree();
        ListActivity list = start(ListActivity.class, null);
        ((ListView) list.findViewById(R.id.list_logs)).performItemClick(null, 1, 0);
        Intent detail = next(list);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("_id", -1));

        // The row is deleted behind the screen's back; only the delivered result should make the
        // list re-query and drop to 2 rows.
        Logs.getInstance().getWritableDatabase().delete("logs", "_id=2", null);
        shadowOf(list).receiveResult(detail, Activity.RESULT_OK, null);
        assertEquals(2, ((ListView) list.findViewById(R.id.list_logs)).getAdapter().getCount());
    }

    @Test
    public void cleanAsksThenDeletesPhotosAndRows() throws Exception {
        logThree();
        File images = new File(Environment.getExternalStorageDirectory(), "Images");
        images.mkdirs();
        // Only geo1.jpg is named by a row, yet after cleaning the folder must be empty, so
        // geo2.jpg has to go as well.
        File[] photos = {new File(images, "geo1.jpg"), new File(images, "geo2.jpg")};
        for (File photo : photos)
            assertTrue(photo.createNewFile());
        ListActivity list = start(ListActivity.class, null);
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int answer : answers) {
            pick(list, R.id.action_clean);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(answer).performClick();
            idle();
            // Only the No answer is checked inside the loop; the Yes answer is checked after it.
            if (answer == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals(3, rows().size());
                assertTrue(photos[0].exists() && photos[1].exists());
            }
        }
        assertTrue(rows().isEmpty());
        assertEquals(Arrays.asList(), Arrays.asList(images.list()));
        // The list on screen empties without restarting the activity.
        assertEquals("", lines(list));
    }

    @Test
    public void mapButtonOpensTheMap() {
        ListActivity list = start(ListActivity.class, null);
        click(list, R.id.button_map);
        assertEquals(MapsActivity.class.getName(), next(list).getComponent().getClassName());
    }
}
