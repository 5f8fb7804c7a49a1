/*
 * Shows a full-screen compass needle that points from the device's current position toward a
 * destination, with the distance in metres and the destination name drawn beside it. The
 * destination comes either from a VIEW intent whose URI carries lat, lng and name query
 * parameters, or from intent extras that fall back to coordinates stored in the "destination"
 * preferences. The sensor listener keeps the latest accelerometer and magnetometer readings, turns
 * them into an orientation and redraws NeedleView. The location listener redraws when
 * CurrentLocation.isBetterLocation accepts a fix and updates an accuracy label. Both listeners are
 * registered in onResume and removed in onPause, and an interstitial ad loaded in onCreate is
 * shown, if ready, when leaving through set or cancel.
 */
package com.cyberel.getbackthere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Date;

public class GoThereActivity extends Activity{

	private static final long MEASURE_TIME = 30*1000;
	/**
	 * Minimum time in milliseconds between location updates requested from both providers in
	 * onResume; MIN_DISTANCE is the minimum movement in metres between them.
	 */
	private static final long POLLING_FREQ = 1000;
	private static final float MIN_DISTANCE = 1.0f;

	
	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SharedPreferences mPreferences;
	private Button btnList;
	private Button btnMap;
	private Button btnSet;
	private Button btnCancel;
	private Button btnSave;
	/**
	 * Static, so these buffers are shared by every instance; mGData and mMData hold the latest
	 * accelerometer and magnetometer vectors that are combined on each sensor event.
	 */
	private static float[] mGData = new float[3];
	private static float[] mMData = new float[3];
	/**
	 * 16-element buffers receive 4x4 rotation and inclination matrices from getRotationMatrix.
	 */
	private static float[] mR = new float[16];
	private static float[] mI = new float[16];
	/**
	 * Azimuth, pitch and roll in radians from getOrientation; onDraw uses index 0 to rotate and
	 * index 1 to foreshorten the needle.
	 */
	private static float[] mOrientation = new float[3];
	private static float mInclination = 0;
	private static final String TAG = "Needle";
	private double destLatitude;
	private double destLongitude;
	private String destName = "";
	/**
	 * Filled by Location.distanceBetween in onDraw: index 0 is the distance in metres and index 1
	 * the initial bearing in degrees; both stay 0 until a current location exists.
	 */
	private float[] distance = new float[2];
	private NeedleView mView;
	private float[] mValues;
	private TextView tvTop;
	
	/**
	 * Non-null only when a VIEW intent's lat and lng parsed, which is the one case in which set()
	 * writes anything.
	 */
	private Location actionLocation=null;
	
	private InterstitialAd interstitial;
	private AdRequest adRequest;

	
	void map(){

			Intent intent=new Intent(this, MapsActivity.class);			
			startActivity(intent);
	}
	void list(){
			Intent intent=new Intent(this, ListActivity.class);
			startActivity(intent);
	}
	boolean cancel(){

			if (interstitial.isLoaded()) {
				interstitial.show();
			}
			finish();

			return true;

	}		
	/**
	 * Stores the intent's coordinates as raw long bits because SharedPreferences has no double
	 * type, then switches the buttons back to normal mode; returns false and changes nothing when
	 * no intent location exists.
	 */
	boolean set(){

			if (actionLocation != null){
				
				// The same "destination" file that onCreate reads through mPreferences.
				SharedPreferences settings=getSharedPreferences("destination",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=settings.edit();
			    editor.putLong("destLatitude",Double.doubleToRawLongBits(actionLocation.getLatitude()));
			    editor.putLong("destLongitude",Double.doubleToRawLongBits(actionLocation.getLongitude()));
			    editor.commit();
			    
				Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
				btnSet.setVisibility( Button.INVISIBLE );
				btnCancel.setVisibility( Button.INVISIBLE );
				btnList.setVisibility( Button.VISIBLE );
				btnMap.setVisibility( Button.VISIBLE );
				return true;

			}

			return false;


	}		
	void detail(){
			Intent intentDetail=new Intent(this, DetailActivity.class);
	        startActivity(intentDetail);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gothere);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mLocationManager= (LocationManager)getSystemService(LOCATION_SERVICE);

		
		mPreferences = this.getSharedPreferences("destination", Context.MODE_PRIVATE);
		tvTop = (TextView)findViewById(R.id.layout_top);

		btnList = (Button)findViewById( R.id.button_list );
		btnList.setOnClickListener( clickListener );

		btnMap = (Button)findViewById( R.id.button_map );
		btnMap.setOnClickListener( clickListener );
		
		btnSet = (Button)findViewById( R.id.button_set );
		btnSet.setOnClickListener( clickListener );
		
		btnCancel = (Button)findViewById( R.id.button_cancel );
		btnCancel.setOnClickListener( clickListener );
		
		btnSave = (Button)findViewById( R.id.button_save );
		btnSave.setOnClickListener( clickListener );
		
		Intent intent=getIntent();
		// VIEW path: a missing lat or lng makes parseDouble throw, the catch absorbs it,
		// actionLocation stays null and the buttons keep their layout defaults.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			 Uri uri=intent.getData();
	        try {	
	        	 destLatitude=Double.parseDouble(uri.getQueryParameter("lat"));
	        	 destLongitude=Double.parseDouble(uri.getQueryParameter("lng"));
	        	 destName=uri.getQueryParameter("name");
	        	// A Location with an empty provider serves only as a holder for the parsed
	        	// coordinates.
	        	actionLocation = new Location("");
	        	actionLocation.setLatitude(destLatitude);
	        	actionLocation.setLongitude(destLongitude);
				btnSet.setVisibility( Button.VISIBLE );
				btnCancel.setVisibility( Button.VISIBLE );
				btnSave.setVisibility( Button.VISIBLE );
				btnList.setVisibility( Button.INVISIBLE );
				btnMap.setVisibility( Button.INVISIBLE );

	        }catch (Exception e){
	        	
	        	
	        }
		} else {
            // Extras win over stored values; with neither present, the default long 0
            // reinterpreted as a double gives 0.0, and destName is null when no extra was sent.
            destLatitude = intent.getDoubleExtra("destLatitude", Double.longBitsToDouble(mPreferences.getLong("destLatitude", 0)));
            destLongitude = intent.getDoubleExtra("destLongitude", Double.longBitsToDouble(mPreferences.getLong("destLongitude", 0)));
            destName = intent.getStringExtra("destName");
			btnSet.setVisibility( Button.VISIBLE );
			btnCancel.setVisibility( Button.INVISIBLE );
			btnSave.setVisibility( Button.INVISIBLE );
			btnList.setVisibility( Button.VISIBLE );
			btnMap.setVisibility( Button.VISIBLE );
		}
		// Inserting at index 0 makes the FrameLayout draw the needle first, behind the buttons and
		// label declared in the layout.
		mView = new NeedleView(this);
		FrameLayout layout = (FrameLayout) findViewById(R.id.layout_main);
        layout.addView(mView,0);
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		interstitial = new InterstitialAd(this);
		
		interstitial.setAdUnitId(getString(R.string.ad_intersticial_id));
		adRequest = Ads.buildAdRequest();
		  
		interstitial.loadAd(adRequest);
		


	}

	/**
	 * A field initializer, so it already exists when onCreate assigns it to the buttons. With a
	 * link's place, set keeps it as the destination and save also logs it and opens its detail;
	 * without one, set shows the ad if it has loaded and then closes the activity.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_save:
				if (set()) {
					CurrentLocation.insertPointFromLocation(actionLocation, destName);
					detail();
				}
				break;
			case R.id.button_set:
				if (set())
					break;
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
				GoThereActivity.this.finish();
				break;
			case R.id.button_list:
				list();
				GoThereActivity.this.finish();
				break;
			case R.id.button_map:
				map();
				GoThereActivity.this.finish();
				break;
			case R.id.button_cancel:
				cancel();
				break;

			}
		}
	};
	
	@Override
	protected void onResume(){
		Log.d(TAG,"onResume");
		super.onResume();
		// Both sensors are required because getRotationMatrix needs a gravity vector and a
		// magnetic vector together.
		Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorManager.registerListener(listener, gsensor, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(listener, msensor, SensorManager.SENSOR_DELAY_GAME);
		if (mLocationManager != null){
			// GPS and network fixes both reach the same listener; CurrentLocation.isBetterLocation
			// decides which of them trigger a redraw.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,POLLING_FREQ,MIN_DISTANCE,locationListener);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,POLLING_FREQ,MIN_DISTANCE,locationListener);
		}

	}

	@Override
	protected void onPause(){
		// Removing both listeners here stops sensor and location callbacks while the activity is
		// not in the foreground; onResume registers them again.
		mSensorManager.unregisterListener(listener);
		mLocationManager.removeUpdates(locationListener);
		super.onPause();

	}
	@Override
	protected void onStart(){
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}
	@Override
	protected void onStop(){
		Log.d(TAG,"onStop");
		super.onStop(); 
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private final SensorEventListener listener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			float[] data;
			// Each event updates only its own sensor's buffer, and the matrix is then rebuilt from
			// the newest value of each, so the two sensors can report at different rates.
			switch(event.sensor.getType()){
			case Sensor.TYPE_MAGNETIC_FIELD:
				data=mMData;
				break;
			case Sensor.TYPE_ACCELEROMETER:
				data=mGData;
				break;
			default: 
				Log.d(TAG,"que hacemos aca?");
				return;
			}
			data[0] = event.values[0];
			data[1] = event.values[1];
			data[2] = event.values[2];
			SensorManager.getRotationMatrix(mR, mI, mGData, mMData);

			SensorManager.getOrientation(mR, mOrientation);
			if (mView != null){
				mView.invalidate();
			}

		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	private final LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
	
			// Example: accuracy 8 m with speed 3.6 m/s gives a label of 11 m and a second line of
			// 3 m/s; speeds under 1 m/s are neither added nor shown.
			if(CurrentLocation.isBetterLocation(location)) {
				if (mView != null){
					mView.invalidate();
				}
				float accuracy =  location.getAccuracy();
				String speed="";
				if (location.hasSpeed() && location.getSpeed() >= 1){
					accuracy +=  location.getSpeed();
					speed=  "\n"+getString(R.string.speed)+": "+((int)location.getSpeed())+" m/s";
				}
				tvTop.setText(getString(R.string.accuracy)+": "+((int)accuracy)+" m "+speed);

			}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {             
		}
		public void onProviderEnabled(String provider) {

		}
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Draws onto a black background and is redrawn only when a sensor or accepted location event
	 * calls invalidate.
	 */
	private class NeedleView extends View {



		private Paint mPaint = new Paint();
		private Path mPath = new Path();
		private boolean mAnimate;
		private long mNextTime;


		public NeedleView(Context context) {
			super(context);

			// An arrowhead in a 100 by 150 unit box centred on the origin: tip at (0,-75), back
			// corners at (±50,75) and a notch at (0,25), so it points up before rotation.
			mPath.moveTo(0, -75);
			mPath.lineTo(-50, 75);
			mPath.lineTo(0, 25);
			mPath.lineTo(50, 75);
			mPath.close();

		}

		/**
		 * Takes exactly the size offered whatever the measure mode, so the view fills its parent.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(widthSize, heightSize);
		}	

		@Override protected void onDraw(Canvas canvas) {
			Paint paint = mPaint;

			canvas.drawColor(Color.BLACK);
			paint.setAntiAlias(true);
			paint.setColor(0xffccff00);
			// Style, colour and stroke are reset at the start of every draw so that the ring's
			// settings from the previous frame do not carry over to the needle.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTextAlign(Paint.Align.CENTER);
			mPaint.setStrokeWidth(1);
			
			// With no current location yet, distance keeps its previous values, 0 and 0 at first.
			if (CurrentLocation.currentLocation != null){
				Location.distanceBetween(CurrentLocation.currentLocation.getLatitude(),CurrentLocation.currentLocation.getLongitude(),destLatitude,destLongitude,distance);
			}

			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			int cx = w / 2;
			int cy = h / 2;
			// Moving the origin to the centre makes the later rotate and scale pivot around the
			// middle of the view.
			canvas.translate(cx, cy);
			// Example: facing east gives an azimuth of 90°, and a destination due north gives a
			// bearing of 0, so the canvas turns by -90° and the needle points to the screen's
			// left, toward north.
			if (mOrientation != null){

				// point the needle at the bearing to the destination, relative to the device heading
				canvas.rotate((float) ((-mOrientation[0]*180.0f / Math.PI) + distance[1]));

				// cx/100 is integer division, so a 720 px wide view gives cx 360 and a horizontal
				// scale of 3, while the vertical scale is 360·cos(pitch)/100, which is 3.6 when
				// flat and shrinks as the device tilts.
				canvas.scale(cx/100,(float)(cx*(Math.cos(mOrientation[1]))/100));
			}

			// Text is drawn in the rotated and scaled space, so it turns with the needle above its
			// tip.
			canvas.drawText(Math.round(distance[0])+" m",0,-80,mPaint);
			try { 
				canvas.drawText(destName,0,-100,mPaint);
			}catch(Exception e){}
			// Within 10 m of a current location, a pulsing ring replaces the needle; the int cast
			// keeps the sine term in -64..64, so alfa runs 0..128 over a period of about 628 ms.
			if (CurrentLocation.currentLocation != null && distance[0] < 10){
				int alfa = (int) (64*Math.sin(new Date().getTime()/100.0)) + 64;
				// Adding alfa to the top byte moves the alpha from 0x7f at alfa 0 up to 0xff at
				// alfa 128.
				mPaint.setColor(0x7fccff00+(alfa << 24));
				mPaint.setStrokeWidth(30);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(0,0,70,mPaint);
			}else{

				canvas.drawPath(mPath, mPaint);
			}
		}
	}

}
