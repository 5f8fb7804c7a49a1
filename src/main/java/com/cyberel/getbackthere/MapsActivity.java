/*
 * Shows a Google map centred on the user's position, with a camera that turns with the device
 * heading, markers for saved photos read from the Logs store, and a destination marker.
 * setUpMapIfNeeded obtains the map once and runs setUpMap, which places the position marker,
 * replays every logged row and takes the destination from the launching intent or the
 * "destination" preferences. While the activity is resumed, the sensor listener turns
 * accelerometer and magnetometer readings into a camera bearing, and the location listener moves
 * the position marker. Both listeners read the shared CurrentLocation.currentLocation. Tapping any
 * marker starts GoThereActivity with that marker's coordinates.
 */
package com.cyberel.getbackthere;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity {
    private GoogleMap mMap;
    /**
     * Created only in setUpMap when a starting location exists; it stays null otherwise, and the
     * location listener then skips moving it.
     */
    private Marker markerCurrentPosition;
    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    private SharedPreferences mPreferences;
    /**
     * Destination in degrees, from the intent extras or the saved preferences; when both
     * coordinates are exactly 0 no destination marker is drawn.
     */
    private double destLatitude;
    private double destLongitude;
    private float[] mValues;
    private Sensor mSensor;
	private static final String TAG = "Map";
    /**
     * Latest accelerometer and magnetometer vectors. They are static, so every instance of this
     * activity shares them, and they keep their last values when the activity is recreated within
     * the same process.
     */
    private static float[] mGData = new float[3];
    private static float[] mMData = new float[3];
    /**
     * Rotation and inclination matrices filled by SensorManager.getRotationMatrix; 16 elements
     * selects the 4x4 layout.
     */
    private static float[] mR = new float[16];
    private static float[] mI = new float[16];
    /**
     * Azimuth, pitch and roll in radians from SensorManager.getOrientation; only the azimuth is
     * used.
     */
    private static float[] mOrientation = new float[3];
    private static float mInclination = 0;

    /**
     * Location updates are requested at most every 1000 ms and only after a move of at least 1 m,
     * from both the GPS and network providers.
     */
    private static final long POLLING_FREQ = 1000;
    private static final float MIN_DISTANCE = 1.0f;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Get a handle to the Location Manager
      mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // Get a handle to the Sensor Manager
      mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      // The layout must be set before setUpMapIfNeeded, because that method looks the map fragment
      // up by id inside it.
      setContentView(R.layout.activity_maps);
      setUpMapIfNeeded();
      // Keeps the screen on while this window is visible, so the heading-following map stays in
      // view.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
     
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
    protected void onResume() {
      super.onResume();
      // Called again here because the map may not have been available during onCreate; once mMap
      // is set, the null check inside makes this call do nothing.
      setUpMapIfNeeded();
      
      Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      
      // Both sensors feed the same listener at UI rate, and the listener tells them apart by
      // sensor type.
      mSensorManager.registerListener(listener, gsensor,
                                  			SensorManager.SENSOR_DELAY_UI);
  	  mSensorManager.registerListener(listener, msensor,
                                  			SensorManager.SENSOR_DELAY_UI);
      // Use this only if an activity is in the foreground
      if (mLocationManager != null) {
        // GPS and network fixes go to one listener, which leaves it to
        // CurrentLocation.isBetterLocation to decide which fix counts.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, POLLING_FREQ, MIN_DISTANCE, locationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, POLLING_FREQ, MIN_DISTANCE, locationListener);
      }
    }

    @Override
    protected void onPause() {
      // Use this only if an activity is in the foreground.
      mSensorManager.unregisterListener(listener);
      // The sensor and location listeners are released before super.onPause, so no updates arrive
      // while the activity is in the background; onResume registers them again.
      mLocationManager.removeUpdates(locationListener);
      super.onPause();
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly
     * installed) and the map has not already been instantiated.. This will ensure that we only ever
     * call {@link #setUpMap()} once when {@link #mMap} is not null.
     * <p>
     * If it isn't installed {@link SupportMapFragment} (and
     * {@link com.google.android.gms.maps.MapView MapView}) will show a prompt for the user to
     * install/update the Google Play services APK on their device.
     * <p>
     * A user can return to this FragmentActivity after following the prompt and correctly
     * installing/updating/enabling the Google Play services. Since the FragmentActivity may not
     * have been completely destroyed during this process (it is likely that it would only be
     * stopped or paused), {@link #onCreate(Bundle)} may not be called again so we should call this
     * method in {@link #onResume()} to guarantee that it will be called.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * This is where we can add markers or lines, add listeners or move the camera. Here we add the
     * current position, the saved photos and the destination.
     * <p>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // Installed first, so every marker added below, including the destination marker, opens
        // GoThereActivity when tapped.
        mMap.setOnMarkerClickListener(onMarkerClickListener);
        // The starting position is the shared current fix, then the last known GPS fix, then the
        // last known network fix; if all three are null, no position marker is made and the camera
        // keeps its default view.
        Location location = CurrentLocation.currentLocation;
       
       if (location == null) {
        	location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
       
       if (location == null) {
    	   location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
       }
       
       if (location!=null) {
    	   LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
           markerCurrentPosition = mMap.addMarker(new MarkerOptions()
               .position(here)
               .title("You are here")
               .icon(BitmapDescriptorFactory.fromResource(R.drawable.gothere_arrow_72))
               .alpha(1));
           // Zoom 21 with a 45 degree tilt gives a close, slanted street view; bearing 0 starts
           // north-up until the first sensor event turns the camera.
           CameraPosition camPos = new CameraPosition.Builder()
							            .target(here)   //Centramos el mapa
							            .zoom(21)         //Establecemos el zoom en 21
							            .bearing(0) //Establecemos la orientación con el norte arriba
							            .tilt(45)         //Bajamos el punto de vista de la cámara 45 grados
							            .build();
           mMap.moveCamera(CameraUpdateFactory
		          .newCameraPosition(camPos));
       	
       }

       // recuperar marcas anteriores
       Cursor c = Logs.getInstance().getAll(false);
      
	   // Collects the positions of vertex rows in cursor order.
	   PolygonOptions rectOptions = new PolygonOptions();
	   rectOptions.strokeColor(0x80FEFFFA).fillColor(0x4400FF00).strokeWidth(4);
    	   
     
       c.moveToFirst();
		while (!c.isAfterLast()) {
                     BitmapFactory.Options options = new BitmapFactory.Options();
             // A subsample of 12 is rounded down by the decoder to a power of two, so 8, which
             // shrinks each photo dimension eightfold to icon size.
             options.inSampleSize = 12;
             try {
				// The sensors column holds JSON with latitude and longitude; bad JSON or a missing
				// key throws, and the catch below skips that row.
				JSONObject jsonObject = new JSONObject(c.getString(c.getColumnIndex("sensors")));
			     LatLng there = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
			     Bitmap bm;
			     // Rows whose ref ends with "vertice" become polygon points; every other
			     // row is treated as a photo whose uri column gives the file.
			     if (c.getString(Logs.REF).endsWith("vertice")) {
					   rectOptions.add(there);
				   } else {
					   String photoPath = Uri.parse(c.getString(c.getColumnIndex("uri"))).getPath();
                                            bm = BitmapFactory.decodeFile(photoPath, options); 
				    	   	   // Photo markers are drawn at alpha 0.2, so they stay faint beside
				    	   	   // the opaque position marker; their snippet carries the row's
				    	   	   // title.
				    	   	   mMap.addMarker(new MarkerOptions()
      							   			 .position(there)
		      							   .title("Foto")
		      							   .snippet(c.getString(c.getColumnIndex("title")))
		      				               .icon(BitmapDescriptorFactory.fromBitmap(bm))
		      							   .alpha(0.2f));
				   }  
			       
				   
			} catch (Exception e) {
				// A failure in one row is only printed, so the remaining rows still load.
				e.printStackTrace();
			}
      
	       // moveToNext sits outside the try block, so a row that throws still advances the cursor
	       // and the loop always ends.
	       c.moveToNext();
   		}
       c.close();
       mMap.addPolygon(rectOptions);
        mPreferences = getSharedPreferences("destination", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        // Intent extras take priority. Otherwise the preference holds the raw long bits written by
        // SetActivity.set and is turned back into a double. A missing preference yields bits 0,
        // which decode to 0.0.
        destLatitude = intent.getDoubleExtra("destLatitude", Double.longBitsToDouble(mPreferences.getLong("destLatitude", 0)));
        destLongitude = intent.getDoubleExtra("destLongitude", Double.longBitsToDouble(mPreferences.getLong("destLongitude", 0)));
        // A destination of exactly 0,0 is treated as no destination, so no marker is added.
        if ((destLatitude!=0) || (destLongitude!=0)) {
    	   LatLng destination =  new LatLng(destLatitude, destLongitude);
    	   mMap.addMarker(new MarkerOptions()
	            .position(destination)
	            .title("dest.")
	            .snippet("destination")
	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.rememberhere72)));
       }
    }
    /**
     * Stores each reading in mGData or mMData. Once a map and a current fix both exist, it
     * recomputes the azimuth and re-centres the camera on the fix with the new bearing.
     */
    private final SensorEventListener listener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int acc) {}

        public void onSensorChanged(SensorEvent event) {
          float[] data;
          switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                data = mGData;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                data = mMData;
                break;
            default:
            	Log.d(TAG,"que hacemos aca?");
                return;
            }
          // Only the three axes are kept; each array always holds the latest reading of its
          // sensor.
          data[0] = event.values[0];
          data[1] = event.values[1];
          data[2] = event.values[2];
          if ((mMap != null) && (CurrentLocation.currentLocation!=null)){
        	  // Combines the last accelerometer and magnetometer vectors, whichever sensor fired,
        	  // into the rotation matrix.
        	  SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
              SensorManager.getOrientation(mR, mOrientation);
             
                  LatLng currentLoc =new LatLng(CurrentLocation.currentLocation.getLatitude(), CurrentLocation.currentLocation.getLongitude());
                  // Starts from the current camera, so zoom and tilt are kept and only the target
                  // and bearing change.
                  CameraPosition camPos = CameraPosition.builder(
      	        			mMap.getCameraPosition()) // current Camera
          								.target(currentLoc) // updated Latitude
          				                .bearing( (float) (mOrientation[0]*180/Math.PI) ) // updated bearing
          								.build();
                  // Each sensor event starts a new 100 ms animation towards the latest target and
                  // bearing.
                  mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 100, null);
              }
          }
    };

    /**
     * Moves the marker only when CurrentLocation.isBetterLocation accepts the fix, and then reads
     * the shared currentLocation rather than the argument.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
          if (CurrentLocation.isBetterLocation(location)) {
        	  if (markerCurrentPosition != null) {
        		  LatLng here = new LatLng(CurrentLocation.currentLocation.getLatitude(), CurrentLocation.currentLocation.getLongitude());
        		  markerCurrentPosition.setPosition(here);
        	  }
          }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
      };

      /**
       * Initialised when the activity is constructed, before onCreate, so it is ready when
       * setUpMap installs it.
       */
      GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Shows the marker's snippet: "destination", the photo title, or nothing for the
				// position marker, which has no snippet.
				Toast.makeText(
	    				getApplicationContext()
	    				, marker.getSnippet()
	    				, Toast.LENGTH_LONG).show();
				// Aca levanto un intent para el route
				Intent intent = new Intent(MapsActivity.this,  GoThereActivity.class);
				LatLng destination = marker.getPosition();
				intent.putExtra("destLatitude", destination.latitude);
				intent.putExtra("destLongitude",destination.longitude);
				
	            MapsActivity.this.startActivity(intent);
				// Returning false lets the map also run its default marker behaviour after
				// GoThereActivity has been started.
				return false;
			}
      };
}
