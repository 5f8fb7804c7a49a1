/*
 * Lets the user mark the current position as the destination, log it as a point or a photo, share
 * it, or open the list. While resumed, it takes GPS and network updates as fast as the providers
 * deliver them and passes each to CurrentLocation.isBetterLocation; when a fix is accepted, the
 * top text shows its accuracy and speed. A 100 ms timer redraws NeedleView, whose pulsing ring
 * grows with the accuracy value. Saving a destination writes the raw bits of each double into the
 * "destination" preferences, where MapsActivity reads them.
 */
package com.cyberel.getbackthere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetActivity extends Activity {

	private static final String TAG = "set_activity";

    /**
     * Updates every 100 ms with no minimum distance, so the accuracy display follows every fix.
     */
    private static final long POLLING_FREQ = 100;
    private static final float MIN_DISTANCE = 0.0f;
	private SensorManager mSensorManager;
    private LocationManager mLocationManager;
	private SharedPreferences mPreferences;
	private Sensor mSensor;
    private float[] mValues;
    private float[] distance = new float[2];
    /**
     * Static, so the target file of the last capture is still known when onActivityResult runs,
     * even in a new instance within the same process.
     */
    private static Uri fileUri;
    private static float[] mGData = new float[3];
    private static float[] mMData = new float[3];
    private static float[] mR = new float[16];
    private static float[] mI = new float[16];
    private static float[] mOrientation = new float[3];
    private static float mInclination = 0;
    private double destLatitude;
    private double destLongitude;
    /**
     * Created again in each onResume and cancelled in onPause, because a cancelled Timer cannot
     * schedule new tasks.
     */
    private Timer timer;
    private TimerTask timerTask;
    
    private InterstitialAd interstitial;
	
    private AdRequest adRequest;
	
    private TextView tvTop;
    private NeedleView mView;

	private Button btnSet;
	private Button btnCancel;
	private Button btnList;
	private Button btnShare;
	private Button btnPhoto;
	private Button btnSave;

		/**
		 * Opens the log list; the button handler finishes this activity afterwards.
		 */
		void list() {
		Intent intent = new Intent(this,ListActivity.class);
		startActivity(intent);
	}

	void detail() {
		Intent intent = new Intent(this,DetailActivity.class);
		startActivity(intent);
	}

	
	public void vertice() {
		// Records the current position as a vertex through CurrentLocation, then confirms with a
		// toast.
		CurrentLocation.insertVertice();
		Toast.makeText(
				getApplicationContext()
				, "vertice OK"
				, Toast.LENGTH_LONG).show();
	}
	   
	   /**
	    * Request codes that onActivityResult switches on.
	    */
	   private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	   private final static int LOG_DETAIL = 200;
	   public void takePhoto() {
		   Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		   // Photos go into an Images folder at the root of external storage; mkdirs does nothing
		   // when the folder already exists.
		   File imagesFolder = new File(Environment.getExternalStorageDirectory(), "Images"); // create a File object for the parent directory
		   imagesFolder.mkdirs();
		   File image = null; // create an image file
		   try {
			// createTempFile puts a unique part between the "geo" prefix and ".jpg", so one
			// capture never overwrites another.
			image = File.createTempFile("geo", ".jpg", imagesFolder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		   fileUri = Uri.fromFile(image); // convert File into a file://-style Uri
		   if (fileUri != null) {
			   // With EXTRA_OUTPUT, the camera writes the full-size image to this file rather than
			   // returning a thumbnail.
			   intent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri); 
		   }
		   startActivityForResult(intent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE); 
	   }

	   @Override 
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		   switch (requestCode) {
		     case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
					// The photo is logged only when the camera reports success and a fix exists;
					// otherwise the capture is ignored and this activity stays open.
					if ((CurrentLocation.currentLocation!=null) && (resultCode == Activity.RESULT_OK)) {
						Toast.makeText(
								getApplicationContext()
								 , "OK"
								 , Toast.LENGTH_LONG).show();
						// Stores the file URI as a string; MapsActivity later reads it back with
						// Uri.getPath to decode the image.
						CurrentLocation.insertPhoto(fileUri.toString());
						// Opens the detail screen, then closes this one.
						detail();
						finish();
					}
					break;
		     case LOG_DETAIL:
					Toast.makeText(
							getApplicationContext()
							 , "detail"
							 , Toast.LENGTH_LONG).show();
					break;
				default:
					break;
		     
		   }
	   }
	
	   /**
	    * Saves the current fix as the destination and returns true; with no fix it changes nothing
	    * and returns false. SharedPreferences has no double type, so each coordinate is stored as
	    * its raw IEEE-754 bits through putLong and decoded with Double.longBitsToDouble.
	    */
	   boolean set() {
		   boolean ret = false;
		   if (CurrentLocation.currentLocation!=null) {
        	SharedPreferences.Editor editor = getSharedPreferences("destination", Context.MODE_PRIVATE).edit();
        	editor.putLong("destLatitude", Double.doubleToRawLongBits(CurrentLocation.currentLocation.getLatitude()));
			editor.putLong("destLongitude", Double.doubleToRawLongBits(CurrentLocation.currentLocation.getLongitude()));
			// commit writes synchronously, so an activity started right after this call reads the
			// new values.
			editor.commit(); 
			Toast.makeText(
								getApplicationContext()
								 , "OK"
								 , Toast.LENGTH_LONG).show();
			ret=true;
			}
		   return ret;
	   }
	    
	
	   /**
	    * Sends a plain-text link carrying the current latitude and longitude through the system
	    * chooser, with an empty name parameter; without a fix it does nothing.
	    */
	   void share () {
		Intent sharingIntent; 
		if (CurrentLocation.currentLocation!=null) {
	    	 sharingIntent = new Intent(Intent.ACTION_SEND);
	         sharingIntent.setType("text/plain");
	         String shareBody = "http://apps.getbackthere.example/get_back_there/?lat="+CurrentLocation.currentLocation.getLatitude()+"&lng="+CurrentLocation.currentLocation.getLongitude()+"&name=";
	         sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
	         startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
		}
	};
	
	/**
	 * Full-size view placed behind the other controls that paints a black background and a pulsing
	 * ring sized by the fix accuracy.
	 */
	private class NeedleView extends View {
        private Paint mPaint = new Paint();
        @SuppressWarnings("unused")
		private long mNextTime;
        @SuppressWarnings("unused")
		private boolean mAnimate;
      
        public NeedleView(Context context) {
            super(context);
        }
        
        /**
         * Takes exactly the size the parent offers, whatever the measure mode, so the view fills
         * the FrameLayout.
         */
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 

            //  Find out how big everything should be 

            int widthSize = MeasureSpec.getSize(widthMeasureSpec); 
            int heightSize = MeasureSpec.getSize(heightMeasureSpec); 

                    //MUST CALL THIS 
                    setMeasuredDimension(widthSize, heightSize);
        } 
        
        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = mPaint;
            canvas.drawColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setColor(0xFFCCFF00);
            paint.setStyle(Paint.Style.STROKE);
            paint.setTextAlign(Paint.Align.CENTER);
            
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            int cx = w / 2;
            int cy = h / 2;
            // Moves the origin to the centre, so the ring is drawn around 0,0.
            canvas.translate(cx, cy);
            if (CurrentLocation.currentLocation!=null) {
	            // Dividing the time in ms by 100 makes the sine repeat about every 628 ms.
	            // Truncating the sine term gives a value from -64 to 64, so alfa stays within 0 to
	            // 128.
	            int alfa = 64+ (int) (64 * Math.sin((double) new Date().getTime()/100));
	    		// The cast applies to the accuracy before the multiplication, so 10.7 m becomes 10
	    		// and gives a 40 px radius. Values above 255 are capped, so the radius also fits
	    		// in one colour byte.
	    		int radio = (int) CurrentLocation.currentLocation.getAccuracy()*4;
	    		if (radio > 255) {
	    			radio =255;
	    		}
	    		// Green falls as the ring grows: a radius of 40 gives 108 and a radius of 255
	    		// gives 1, so poor fixes look redder.
	    		int green = 128 - radio/2;
	    		// The alpha byte is 0x7F plus alfa, so it ranges from 0x7F to 0xFF; red is the
	    		// radius, green is the value above and blue is zero.
	    		mPaint.setColor(0x7F000000 + (alfa << 24) + (radio << 16) + (green<<8));
	    		mPaint.setStrokeWidth(30);
	    		canvas.drawCircle(0, 0,radio, mPaint);
            } 
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		// add drawView

		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mPreferences = getSharedPreferences("destination", Context.MODE_PRIVATE);
        tvTop = (TextView) findViewById(R.id.layout_top);
        mView = new NeedleView(this);
        FrameLayout mHlayout = (FrameLayout) findViewById(R.id.layout_main);
        // Inserted at index 0, so the ring is drawn beneath the buttons and text in the
        // FrameLayout.
        mHlayout.addView(mView,0);        
        
        // Prepare an intersitial for the application.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.ad_intersticial_id));
        adRequest = Ads.buildAdRequest();
        // Loaded early, so the ad may be ready when button_set later shows it; if it has not
        // loaded yet, it is skipped.
        interstitial.loadAd(adRequest);
        
		btnSet = (Button) findViewById(R.id.button_set);
		btnSet.setOnClickListener(clickListener);
		btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(clickListener);
		btnShare = (Button) findViewById(R.id.button_share);
		btnShare.setOnClickListener(clickListener);
		btnList = (Button) findViewById(R.id.button_list);
		btnList.setOnClickListener(clickListener);
		btnPhoto = (Button) findViewById(R.id.button_photo);
		btnPhoto.setOnClickListener(clickListener);
		btnSave = (Button) findViewById(R.id.button_save);
		btnSave.setOnClickListener(clickListener);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
	}
	   
	/**
	 * Save marks the destination, logs the point and opens the detail screen while this screen
	 * stays open. Set only marks the destination, shows the ad if it has loaded and closes. List
	 * opens the list and closes. Nothing is saved or logged without a fix.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
	     public void onClick(View v) {
	    	 switch (v.getId()) {
		         case R.id.button_save:
		        	 if (set()) {
		        		 CurrentLocation.insertPoint();
		        		 detail();
		        	 } 
		             break;
		         case R.id.button_list:
		              list();
		              finish();
		              break;
		         case R.id.button_cancel:
		              finish();
		              break;
		         case R.id.button_set:
		        	 if (set()) {
								Toast.makeText(
										getApplicationContext()
										 , getString(R.string.marked_only)
										 , Toast.LENGTH_LONG).show();
								if (interstitial.isLoaded()) {
								    interstitial.show();
								}
								finish();
		        	 }
		              break;
		         case R.id.button_share:
		        	 share();
		              break;
		         case R.id.button_photo:
		        	 takePhoto();
		              break;
		         default:
		        		 break;
		     }
	     }
	};
		
	// Define a listener that responds to location updates
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Only fixes that CurrentLocation.isBetterLocation accepts redraw the ring and update
			// the text.
			if (CurrentLocation.isBetterLocation(location)) {
				if (mView != null) {
					mView.invalidate();
				}
				 float precision = location.getAccuracy();
		    	 String text="";
		    	 if (location.hasSpeed()) {
		    		 if (location.getSpeed() >=1) {
		    			 // A speed of 1 m/s or more is added to the shown accuracy: 8 m at 3.4 m/s
		    			 // shows 11 m, plus a speed line reading 3 m/s.
		    			 precision =precision+location.getSpeed();
		    			 text="\n"+getString(R.string.speed)+": "+(int)location.getSpeed()+" m/s";
		    		 }
		    	 }
		    	 tvTop.setText(getString(R.string.accuracy)+": "+(int)precision+" m "+text);
			}

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};
	
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Use this only if an activity is in the foreground
		if (mLocationManager != null) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, POLLING_FREQ ,
					MIN_DISTANCE, locationListener);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, POLLING_FREQ,
					MIN_DISTANCE, locationListener);
		}
		// The timer runs on its own thread, so postInvalidate queues each redraw on the UI thread;
		// the 100 ms period drives the pulse animation.
		timerTask = new TimerTask() {			
			@Override
			public void run() {
				if (mView!=null) {
				mView.postInvalidate();
				}
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, 0, 100);
	}

	@Override
	protected void onPause() {
		// Use this only if an activity is in the foreground.
        mLocationManager.removeUpdates(locationListener);
		// Cancelling stops the redraws while the activity is paused; onResume creates a new Timer.
		timer.cancel();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_set, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
			case R.id.action_settings:
				// The settings item is consumed without doing anything.
				return true;
			case R.id.action_share:
				share();
				return true;
			case R.id.action_vertice:
				vertice();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
