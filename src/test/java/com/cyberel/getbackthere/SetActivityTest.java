/*
 * Exercises SetActivity under Robolectric with the helpers inherited from AppTest. Each test
 * starts a fresh activity in startSet and, where it needs a position, feeds one GPS fix through
 * here(). It then clicks buttons or picks menu items and checks the saved destination, the logged
 * rows, the intents started, the toasts and whether the activity is finishing. Set and share are
 * shown to do nothing until a fix has arrived. The photo tests register MediaProvider so that the
 * media scan answers with a file uri, and snap plays the camera's part.
 */
package com.cyberel.getbackthere;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class SetActivityTest extends AppTest {

    private SetActivity set;

    @Before
    public void startSet() {
        set = start(SetActivity.class, null);
    }

    /**
     * Feeds one GPS fix at -34.6, -58.4; the saved coordinates and the shared link expected below
     * come from these numbers.
     */
    private void here() {
        feed(set, fix(GPS_PROVIDER, -34.6, -58.4, 8, 1000));
    }

    @Test
    public void acceptedFixesShowAccuracySpeedAndTheRing() {
        TextView top = (TextView) set.findViewById(R.id.layout_top);
        // No ring is drawn before any fix arrives.
        assertEquals("", drawn(set));
        Location slow = fix(GPS_PROVIDER, -34.6, -58.4, 8, 1000);
        slow.setSpeed(0.5f);
        feed(set, slow);
        assertEquals("Accuracy: 8 m ", top.getText().toString());
        assertEquals("ring", drawn(set));
        Location fast = fix(GPS_PROVIDER, -34.6, -58.4, 8, 2000);
        fast.setSpeed(3.4f);
        feed(set, fast);
        // Both GPS fixes report accuracy 8, yet the text expected after the second is 11 m. Speed
        // 3.4 shows as 3, while speed 0.5 added no speed line.
        assertEquals("Accuracy: 11 m \nSpeed: 3 m/s", top.getText().toString());
        // A later network fix with accuracy 2 leaves the text unchanged, so the activity does not
        // take it.
        feed(set, fix(NETWORK_PROVIDER, -34.6, -58.4, 2, 3000));
        assertEquals("Accuracy: 11 m \nSpeed: 3 m/s", top.getText().toString());
    }

    @Test
    public void setKeepsTheFixAsDestinationAndCloses() {
        // Without a fix, Set neither finishes nor writes destLatitude.
        click(set, R.id.button_set);
        assertFalse(set.isFinishing());
        assertFalse(destination().contains("destLatitude"));
        here();
        click(set, R.id.button_set);
        assertEquals(-34.6, saved("destLatitude"), 0);
        assertEquals(-58.4, saved("destLongitude"), 0);
        assertEquals("Destination marked", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
    }

    @Test
    public void saveLogsPointsAndOpensTheNewestInDetail() {
        here();
        click(set, R.id.button_save);
        // Two saves give two rows, and unlike Set the activity stays open; the fix is still
        // written as the destination.
        click(set, R.id.button_save);
        assertEquals(-34.6, saved("destLatitude"), 0);
        assertEquals(Arrays.asList("Point|/point|null", "Point|/point|null"), rows());
        Intent detail = next(set);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // getAllDesc puts the newest row first, and the detail intent must carry that row's _ID.
        Cursor newest = Logs.getInstance().getAllDesc();
        newest.moveToFirst();
        assertEquals(newest.getInt(Logs._ID), start(DetailActivity.class, detail)._id);
        assertFalse(set.isFinishing());
    }

    /** Answers the media provider's scan of a file with the file's own uri, as a device does. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers any call by wrapping the path in arg as a file uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining provider methods return null, 0 or true and store nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Plays the camera: writes a picture to the requested file and answers with the result. */
    private Uri snap(int result) throws Exception {
        click(set, R.id.button_photo);
        ShadowActivity.IntentForResult camera = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes three bytes to the uri the activity handed the camera, so the file exists before
        // the result is delivered.
        FileOutputStream file = new FileOutputStream(output.getPath());
        file.write(new byte[]{1, 2, 3});
        file.close();
        shadowOf(set).receiveResult(camera.intent, result, null);
        // Runs the work the activity queued on receiving the result, before the caller asserts.
        idle();
        return output;
    }

    @Test
    public void photoIsLoggedWithItsFile() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The first shot comes before any fix and the second is cancelled; neither logs a row.
        snap(Activity.RESULT_OK);
        here();
        snap(Activity.RESULT_CANCELED);
        assertTrue(rows().isEmpty());
        assertFalse(set.isFinishing());
        Uri photo = snap(Activity.RESULT_OK);
        // The picture is placed in the Images folder of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Images"), new File(photo.getPath()).getParentFile());
        assertEquals(Arrays.asList("Photo|/photo|" + photo), rows());
        assertEquals(DetailActivity.class.getName(), next(set).getComponent().getClassName());
        assertTrue(set.isFinishing());
    }

    @Test
    public void photoWithoutAnImagesFolderStartsNoCamera() throws Exception {
        File images = new File(Environment.getExternalStorageDirectory(), "Images");
        // A plain file named Images stands where the folder should be, so no camera is started.
        // The file is removed again before the check.
        images.createNewFile();
        click(set, R.id.button_photo);
        images.delete();
        assertNull(shadowOf(set).getNextStartedActivityForResult());
    }

    @Test
    public void shareSendsTheLinkFromButtonAndMenu() {
        click(set, R.id.button_share);
        assertNull(next(set));
        here();
        click(set, R.id.button_share);
        pick(set, R.id.action_share);
        // The button and the menu each start one chooser, so two are taken in turn. Both carry the
        // same link, whose name parameter is empty.
        for (int i = 0; i < 2; i++) {
            Intent chooser = next(set);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("http://apps.getbackthere.example/get_back_there/?lat=-34.6&lng=-58.4&name=", sharedLink(chooser));
        }
    }

    @Test
    public void listOpensTheListAndCloses() {
        click(set, R.id.button_list);
        assertEquals(ListActivity.class.getName(), next(set).getComponent().getClassName());
        assertTrue(set.isFinishing());
    }

    @Test
    public void cancelCloses() {
        click(set, R.id.button_cancel);
        assertTrue(set.isFinishing());
    }

    @Test
    public void vertexMenuLogsVertices() {
        here();
        pick(set, R.id.action_vertice);
        pick(set, R.id.action_vertice);
        // Each vertex pick logs its own row, with no file attached.
        assertEquals(Arrays.asList("Vertex|/vertice|null", "Vertex|/vertice|null"), rows());
    }
}
