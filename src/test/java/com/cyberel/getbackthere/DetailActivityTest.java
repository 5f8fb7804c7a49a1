/*
 * Tests the screen that shows one logged row: display with its photo, editing and saving, deleting
 * after a confirmation, opening the needle screen and sharing a link. Before each test, setup
 * copies a real picture into a temp file under external storage's Images folder and logs it as row
 * 1, then logs a point as row 2, both at 1, 2. open starts the screen with an "_id" extra, and
 * text reads a TextView by id. The delete test relies on the photo field to check that the file is
 * removed.
 */
package com.cyberel.getbackthere;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** Native graphics: the legacy shadows cannot decode a picture from a file uri. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest extends AppTest {

    private File photo;

    /** Logs a photo (row 1, a real picture file) and then a point (row 2) at 1, 2. */
    @Before
    public void logPhotoAndPoint() throws Exception {
        // createTempFile throws IOException if the directory does not exist, so the folder is made
        // first.
        File images = new File(Environment.getExternalStorageDirectory(), "Images");
        images.mkdirs();
        photo = File.createTempFile("geo", ".jpg", images);
        // The source path is relative, so the tests must run from the module root.
        Files.copy(Paths.get("src/main/res/drawable/rememberhere72.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Assigning the fix directly skips isBetterLocation; both inserts read their coordinates
        // from it, and in the fresh database they get ids 1 and 2.
        CurrentLocation.currentLocation = fix(GPS_PROVIDER, 1, 2, 5, 1000);
        CurrentLocation.insertPhoto(Uri.fromFile(photo).toString());
        CurrentLocation.insertPoint();
    }

    private static DetailActivity open(int id) {
        return start(DetailActivity.class, new Intent().putExtra("_id", id));
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRowWithItsPhotoAndTheNewestWithoutId() {
        DetailActivity detail = open(1);
        assertEquals("Photo", text(detail, R.id.log_title));
        // Both are the same moment written by the same DateFormat.
        assertEquals(text(detail, R.id.log_description), text(detail, R.id.log_time));
        // A photo row puts an ImageView first in log_content, while the point row below leaves it
        // empty.
        assertTrue(((ViewGroup) detail.findViewById(R.id.log_content)).getChildAt(0) instanceof ImageView);

        // With a null intent there is no "_id" extra, and the screen falls back to the newest row,
        // the point.
        DetailActivity newest = start(DetailActivity.class, null);
        assertEquals("Point", text(newest, R.id.log_title));
        assertEquals(0, ((ViewGroup) newest.findViewById(R.id.log_content)).getChildCount());

        Logs.getInstance().deleteAll();
        // Once every row is deleted, the screen still starts, with an empty title.
        assertEquals("", text(start(DetailActivity.class, null), R.id.log_title));
    }

    @Test
    public void editingShowsSaveWhichWritesBothAndCloses() {
        DetailActivity detail = open(2);
        View save = detail.findViewById(R.id.button_save);
        // Save stays hidden until a field changes; setText on the title field is enough to reveal
        // it.
        assertEquals(View.INVISIBLE, save.getVisibility());
        detail.edtTitle.setText("Car");
        assertEquals(View.VISIBLE, save.getVisibility());
        detail.edtDescription.setText("Level 2");
        click(detail, R.id.button_save);
        assertTrue(detail.isFinishing());
        // Each check reopens row 2, so the values come from the database and not from the finished
        // screen.
        assertEquals("Car", text(open(2), R.id.log_title));
        assertEquals("Level 2", text(open(2), R.id.log_description));
    }

    @Test
    public void deleteAsksThenRemovesThePhotoAndTheRow() {
        DetailActivity detail = open(1);
        // The first pass answers No and the second Yes; the asserts at the top of the second pass
        // prove that No left the rows, the file and the screen untouched.
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertFalse(detail.isFinishing());
            assertEquals(2, rows().size());
            assertTrue(photo.exists());
            click(detail, R.id.button_delete);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
            idle();
        }
        assertTrue(detail.isFinishing());
        assertFalse(photo.exists());
        // Only the point remains, and its uri column is null because it has no photo.
        assertEquals(Arrays.asList("Point|/point|null"), rows());
    }

    @Test
    public void goThereOpensTheNeedleAtTheRow() {
        DetailActivity detail = open(2);
        click(detail, R.id.button_gothere);
        // next returns the intent the screen asked to start; nothing is launched.
        Intent go = next(detail);
        assertEquals(GoThereActivity.class.getName(), go.getComponent().getClassName());
        assertEquals(1, go.getDoubleExtra("destLatitude", 0), 0);
        assertEquals(2, go.getDoubleExtra("destLongitude", 0), 0);
        assertEquals("Point", go.getStringExtra("destName"));

        // Row 3 is a vertex logged with no current fix, and pressing Go there on it must start
        // nothing.
        CurrentLocation.currentLocation = null;
        CurrentLocation.insertVertice();
        detail = open(3);
        click(detail, R.id.button_gothere);
        assertNull(next(detail));
    }

    @Test
    public void shareMenuSendsTheLinkWithTheTitle() {
        DetailActivity detail = open(1);
        pick(detail, R.id.action_share);
        // The coordinates go through Double's text form, so 1 becomes "1.0", and the row's title
        // fills the name parameter.
        assertEquals("http://apps.example/place/?lat=1.0&lng=2.0&name=Photo", sharedLink(next(detail)));
    }
}
