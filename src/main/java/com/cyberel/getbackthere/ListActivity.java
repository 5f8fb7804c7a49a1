/*
 * Lists stored log rows newest first, showing each row's title and description, with a banner ad
 * below. Tapping a row opens DetailActivity with the row's _id, and the cursor is requeried when
 * that screen returns. The clean menu item opens a confirmation dialog whose positive button
 * deletes the files in the external Images folder and every row of the logs table, then refreshes
 * the list through the activity's public cursor and adapter.
 */
package com.cyberel.getbackthere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class ListActivity extends ActionBarActivity implements 
View.OnClickListener,
AdapterView.OnItemClickListener{


	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Request code that onActivityResult matches to refresh the list after the detail screen
	 * closes.
	 */
	private static final int LOG_DETAIL = 200;
	
	/**
	 * Public so CleanDialogFragment can requery the cursor and notify the adapter after deleting.
	 */
	public SimpleCursorAdapter adapter;
	public Cursor cursor;
	
    private ListView list_logs;
    private static Uri fileUri;
    private AdView adView;
    @Override
	protected void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_list);


        list_logs = (ListView)findViewById(R.id.list_logs);
        
        // The activity owns this cursor and closes it in onDestroy; it includes _id, which
        // SimpleCursorAdapter requires.
        cursor = Logs.getInstance().getAllDesc();
         
         
         // Maps the title column to firstLine and description to secondLine in each row layout.
         adapter = new SimpleCursorAdapter(this, R.layout.list_line1,
        		 cursor, new String[]{
        				 "title",
        				 "description" },
        				 new int[]{
        				 R.id.firstLine,
        				 R.id.secondLine
        		 															}); 
    
        list_logs.setAdapter(adapter);
        list_logs.setOnItemClickListener(this);
        
        adView = (AdView) findViewById(R.id.banner);
        AdRequest adRequest = Ads.buildAdRequest();
  		adView.loadAd(adRequest);

	}
    @Override protected void onDestroy(){
       cursor.close();
       adView.destroy();
       super.onDestroy();
    }
	@Override public boolean onCreateOptionsMenu (Menu menu)
	{    
 

        getMenuInflater().inflate(R.menu.menu_list, menu);
        
		return true;
		
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean handled;
	    switch (item.getItemId()) {
	    case R.id.action_clean:
	    	clean();
	    	handled=true;
	        break;
	    default: 
	    	handled=super.onOptionsItemSelected(item);
	        break;
	    }
	    return handled;
	}
	@Override
	public void onClick( View view )
	{
		switch ( view.getId() )
		{
			// Only button_map is handled; any other id falls through to the default and is
			// ignored.
			case R.id.button_map:
				map();
				break;
			
			default:
				break;
		}
	}

    @Override
    public void onItemClick( AdapterView<?> adapter, View view, int pos, long id ) {
    	// The adapter rows match the cursor rows one to one, so moving to pos selects the tapped
    	// record before its _id is read.
    	cursor.moveToPosition(pos);
        int _id=cursor.getInt(cursor.getColumnIndexOrThrow("_id")); 
        Toast.makeText(getApplicationContext(), "_id:\n" + _id, Toast.LENGTH_LONG).show();        
        Intent intentDetail=new Intent(this, DetailActivity.class);
        intentDetail.putExtra("_id",_id);
        // Started for a result so that onActivityResult runs when the detail screen finishes.
        startActivityForResult(intentDetail,LOG_DETAIL);
    }
    
    public void clean(){

          DialogFragment dialog;
                            
          dialog = new CleanDialogFragment();
          dialog.show(getSupportFragmentManager(), "clean");
          // show() returns before the user answers, so this notify happens before any deletion;
          // the real refresh is done in the dialog's positive handler.
          adapter.notifyDataSetChanged(); 
    }

	public void map(){
		Intent intentMap=new Intent(this, MapsActivity.class);
    	startActivity(intentMap);
        
	}    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {

		switch (requestCode) {
		
		case LOG_DETAIL:
			Toast.makeText(getApplicationContext(), "detail", Toast.LENGTH_LONG).show(); 
			// Requeries whatever resultCode was returned, so changes made in the detail screen
			// show up in the list.
			cursor.requery();
	        adapter.notifyDataSetChanged();

			break;
		}

	}

	  /**
	   * Declared static and public so the fragment manager can recreate it with its no-argument
	   * constructor.
	   */
	  public static class CleanDialogFragment extends DialogFragment {
		    @Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
		        // Use the Builder class for convenient dialog construction
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(getString(R.string.label_clean)+"?")
		               .setPositiveButton(getString(R.string.label_clean), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   ListActivity listActivity=(ListActivity) getActivity();
		                	   // Removes only the direct children of Images; listFiles returns
		                	   // null when the folder is missing, which the check below skips.
		                	   File myDataDir = new File(Environment.getExternalStorageDirectory(),"Images");
		           				
		           				 File [] files = myDataDir.listFiles();
		           				 if (files != null)
		           					 for (File file : files)
		           						 file.delete();
		           				 
		           				 // The shared helper deletes from the database that the activity's
		           				 // cursor reads, so it sees the deletion after requery.
		           				 Logs.getInstance().deleteAll();
		           				 listActivity.cursor.requery();
		           				 listActivity.adapter.notifyDataSetChanged();

		                   }
		               })
		               .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       // User cancelled the dialog
		                   }
		               });
		        // Create the AlertDialog object and return it
		        return builder.create();
		    }
		}	
 
}
