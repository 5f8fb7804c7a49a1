/*
 * Shows one row of the logs table, chosen by an _id intent extra or else the first row of
 * Logs.getAllDesc. The user can edit the title and description, delete the row, share its position
 * as a link or open GoThereActivity toward it. onCreate loads the row into a cursor that stays
 * open until onDestroy, and both the text watcher and the delete dialog read stored values from
 * it. sensors holds the row's parsed JSON for sharing and navigation. An interstitial ad is
 * requested at start and shown after a save only if it has loaded.
 */
package com.cyberel.getbackthere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends ActionBarActivity {

    private InterstitialAd interstitial;
    private AdRequest adRequest;

    /**
     * Row shown and the key in the WHERE clauses of save and delete; -1 when no row was found.
     */
    int _id;
    /**
     * Opened in onCreate and closed in onDestroy; when a row exists it stands on that row, which
     * the watcher and the delete dialog read as the stored values.
     */
    Cursor cursor = null;
    /**
     * Parsed sensors column; it stays null when there is no row or its JSON does not parse, and
     * share and Go there then fail inside their catch blocks.
     */
    JSONObject sensors;
    /**
     * The row's uri column; when it is non-null an image view is added for it.
     */
    String strUri;

    TextView tvId;
    TextView tvTime;
    EditText edtTitle;
    EditText edtDescription;
    TextView tvDescription;
    TextView tvSensors;
    private FrameLayout frameContent;
    private Button btSave;
    private Button btDelete;
    private Button btCancel;

    private Button btGothere;

    /**
     * Confirms before deleting. The positive button casts its host to DetailActivity and reads the
     * uri column from its cursor, so it must be shown by a DetailActivity whose cursor stands on a
     * row.
     */
    public static class DeleteDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.delete) + "?")
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DetailActivity activity = (DetailActivity)getActivity();
                            String f = activity.cursor.getString(activity.cursor.getColumnIndex("uri"));
                            // Rows without a photo have a null or empty uri and skip the file
                            // removal; a file that cannot be deleted does not stop the row from
                            // being deleted.
                            if(f != null && !TextUtils.isEmpty(f)) {
                                Uri uri = Uri.parse(f);
                                File image = new File(uri.getPath());
                                image.delete();
                            }
                            // The file goes first, then the row; finish then closes the screen,
                            // and its onDestroy closes the cursor.
                            Logs.getInstance().getWritableDatabase().delete("logs", "_id=" + activity._id, null);
                            activity.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            return builder.create();
        }

    }

    /**
     * Formats the stored time in the default locale's date-time style.
     */
    DateFormat df = DateFormat.getDateTimeInstance();
    /**
     * Shared by both edit fields, so an edit to either one compares both fields with the stored
     * row.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Save is shown only once the title or the description differs from the stored
                // row. Exceptions, such as a null column, are ignored.
                if(cursor.getString(Logs.TITLE).equals(edtTitle.getText().toString()) &&
                        cursor.getString(Logs.DESCRIPTION).equals(edtDescription.getText().toString()))
                    return;

                btSave.setVisibility(View.VISIBLE);
                // Once shown, Save stays visible even if the text is edited back to the stored
                // values, since nothing here hides it again.
                btSave.setEnabled(true);
            } catch (Exception e){}
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every button of the screen shares this listener and is told apart by its view id.
            switch (v.getId()) {
                case R.id.button_delete:
                    delete();
                    break;
                case R.id.button_save:
                    // The update runs before the screen closes; the ad is shown only if it has
                    // already loaded, and finish runs either way.
                    save();
                    if(interstitial.isLoaded())
                        interstitial.show();
                    finish();
                    break;
                case R.id.button_gothere: {

                    // Passes the stored coordinates and the current, possibly unsaved, title as
                    // the destination.
                    Intent i = new Intent(DetailActivity.this, GoThereActivity.class);
                    try {
                        // sensors stays null if the row had no parseable sensors JSON; the catch
                        // then opens nothing.
                        i.putExtra("destLatitude", sensors.getDouble("latitude"));
                        i.putExtra("destLongitude", sensors.getDouble("longitude"));
                        i.putExtra("destName", edtTitle.getText().toString());
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        tvTime = (TextView)findViewById(R.id.log_time);
        edtTitle = (EditText)findViewById(R.id.log_title);
        edtTitle.addTextChangedListener(textWatcher);
        edtDescription = (EditText)findViewById(R.id.log_description);
        edtDescription.addTextChangedListener(textWatcher);
        frameContent = (FrameLayout)findViewById(R.id.log_content);

        btSave = (Button)findViewById(R.id.button_save);
        btSave.setOnClickListener(clickListener);
        btDelete = (Button)findViewById(R.id.button_delete);
        btDelete.setOnClickListener(clickListener);
        // Both start hidden: Delete appears once a row loads, and Save once an edit differs from
        // the row.
        btSave.setVisibility(View.INVISIBLE);
        btDelete.setVisibility(View.INVISIBLE);

        btGothere = (Button)findViewById(R.id.button_gothere);
        btGothere.setOnClickListener(clickListener);
        btGothere.setEnabled(true);


        // Loading starts here so the ad has the time spent on the screen to become ready before
        // Save.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.ad_intersticial_id));
        adRequest = Ads.buildAdRequest();
        interstitial.loadAd(adRequest);

        // With no _id extra the newest row is opened. An empty table leaves _id at -1 and the
        // count check below shows nothing.
        _id = getIntent().getIntExtra("_id", -1);
        if(_id != -1) {
            cursor = Logs.getInstance().getById(_id, true);
        } else {
            cursor = Logs.getInstance().getAllDesc();
            if(cursor.moveToFirst())
                _id = cursor.getInt(Logs._ID);
        }

        // With no row the fields stay empty, Delete stays hidden and sensors stays null.
        if(cursor.getCount() > 0) {
            // Needed for the getById cursor, which starts before its first row; the other cursor
            // was already moved there.
            cursor.moveToFirst();
            // The time column holds epoch milliseconds.
            tvTime.setText(df.format(new Date(cursor.getLong(Logs.TIME))));
            edtTitle.setText(cursor.getString(Logs.TITLE));
            edtDescription.setText(cursor.getString(Logs.DESCRIPTION));
            // Filling the fields ran the watcher above; Save waits for an edit.
            btSave.setVisibility(View.INVISIBLE);

            strUri = cursor.getString(Logs.URI);
            // The image view goes in at index 0, so the frame draws it behind its other children.
            if(strUri != null) {
                final ImageView imageView = new ImageView(this);
                imageView.setImageURI(Uri.parse(strUri));
                frameContent.addView(imageView, 0);
            }

            btDelete.setVisibility(View.VISIBLE);
            btDelete.setEnabled(true);

            // A JSONException is printed and leaves sensors null.
            try {
                sensors = new JSONObject(cursor.getString(Logs.SENSORS));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Closes the cursor opened in onCreate.
        cursor.close();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Share is the only item handled here; every other item goes to the superclass.
        if (id == R.id.action_share) {
            share();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a link built from the stored coordinates and the current title through the system
     * chooser. A null sensors or a missing key throws, is printed, and nothing is sent.
     */
    void share(){
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // Latitude, longitude and the URL-encoded title are joined into the link.
            String shareBody = "http://apps.example/place/?lat=" + sensors.getDouble("latitude") + "&lng=" + sensors.getDouble("longitude") + "&name=" + Uri.encode(edtTitle.getText().toString());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes only the title and description of row _id; time, sensors and uri keep their stored
     * values.
     */
    void save(){
        ContentValues cv = new ContentValues();
        cv.put("title", edtTitle.getText().toString());
        cv.put("description", edtDescription.getText().toString());
        Logs.getInstance().getWritableDatabase().update("logs", cv, "_id="+_id, null);
    }

    /**
     * Only shows the confirmation; the file and the row are removed by the dialog's positive
     * button.
     */
    public void delete() {
        DialogFragment newFragment = new DeleteDialogFragment();
        newFragment.show(getSupportFragmentManager(), getString(R.string.label_clean));
    }
}
