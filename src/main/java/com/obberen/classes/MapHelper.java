package com.obberen.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.obberen.MainActivity;
import com.obberen.R;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Owns the map overlays for the user's own position and the location updates. It outlives the
 * activity: cleanUpOnMainActivityExit() detaches it and setMap() attaches it again.
 */
public class MapHelper implements GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {
    private final String TAG = "MapHelper";

    private GoogleMap map;
    private Marker myMarkerOnMap;
    private LocationCallback locationCallback;
    /**
     * Static, and never cleared by cleanup, so the last fix survives activity re-creation and is
     * shared with callers of this class.
     */
    public static LatLng lastKnownLocation;
    private float lastKnownLocationAccuracy;

    // remembers the line going from last track point and current position
    private LatLng temporaryLineStartPoint;
    private Polyline temporaryLine;

    private CameraPosition lastKnownCameraPosition;
    private static final String KEY_LAST_KNOWN_CAMERA_LOCATION = "last_location_camera";
    private static final String KEY_LAST_KNOWN_MY_LOCATION = "last_location_me";
    /**
     * Lower bound for the zoom used by scrollToLocation().
     */
    private final float DEFAULT_ZOOM = 16;

    private Circle myAccuracyCircleOnMap;

    private MainActivity activity;

    private boolean locationUpdatesStarted;
    /**
     * Starts true, so the first fix after construction centres the camera.
     */
    private boolean requestOnceScrollToMyLocation = true;

    private MapScaleView mapScaleView;

    public MapHelper(MainActivity activity) {
        this.activity = activity;

        // Created once per helper. removeLocationUpdates() must receive this same callback
        // instance to unregister it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onMyLocationChange(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                onLocationAvailabilityChanged(locationAvailability);
            }
        };
    }

    // cleans up everything so the next OnCreate() could bind again the layout to this helper instance
    public void cleanUpOnMainActivityExit() {
        // Must run before activity is set to null, because stopping updates obtains the location
        // client through activity.
        enableRefreshingCurrentLocation(false);

        // cleans up references to GUI objects which are about to be destroyed
        // saves last camera position, so it can be then restored when creating a new activity

        if (map != null) {
            // Must run before map is cleared, because saveLastCameraPosition() does nothing when
            // map is null.
            saveLastCameraPosition();
        }

        if (myMarkerOnMap != null) {
            myMarkerOnMap.remove();
            myMarkerOnMap = null;
        }

        if (myAccuracyCircleOnMap != null) {
            myAccuracyCircleOnMap.remove();
            myAccuracyCircleOnMap = null;
        }

        map = null;
        activity = null;
        mapScaleView = null;

        Track.setMap(null);

        if (temporaryLine != null) {
            temporaryLine.remove();
            temporaryLine = null;
        }
    }

    /**
     * Both fields are stored even when map is null. In that case nothing is restored and location
     * updates stay off.
     */
    public void setMap(GoogleMap map, MapScaleView mapScaleView) {
        this.map = map;
        this.mapScaleView = mapScaleView;

        if (map == null) {
            Log.e(TAG, "setMap - map is NULL !");
            return;
        }

        Track.setMap(map);

        // Restores the saved camera and position before updates start, so the stored marker shows
        // until the first real fix arrives.
        restoreLastParameters();

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnCameraMoveListener(this);
        map.setOnMarkerClickListener(this);

        // startLocationUpdates() ignores the call when map is null, so this has to come after the
        // assignment above.
        enableRefreshingCurrentLocation(true);
    }

    @Override
    public void onCameraMove() {
        if (map == null) return;

        lastKnownCameraPosition = map.getCameraPosition();
        // The scale depends on latitude as well as zoom, so both are passed.
        if (mapScaleView != null) mapScaleView.update(lastKnownCameraPosition.zoom, lastKnownCameraPosition.target.latitude);
    }

    // true -> click is consumed, default behaviour suppressed
    // false -> default behaviour will be used
    @Override
    public boolean onMarkerClick(Marker marker) {
        Object objMarkerTag = marker.getTag();

        // A marker without a tag is consumed, which suppresses the default info window and camera
        // move.
        if (objMarkerTag == null) return true; // tag is mandatory

        // The tag must be an Integer. Any other type throws ClassCastException.
        int markerTag = (int) objMarkerTag;
        // C_MAP_MARKER_TAG_TRACK_START is the first point, no extra action needed
        if (markerTag == Consts.C_MAP_MARKER_TAG_TRACK_START) return false;

        activity.notifyOnMarkerClick(markerTag);

        return false;
    }

    // normally is called every ~7sec
    public synchronized void onMyLocationChange(Location location) {
        // Runs on the main looper (see startLocationUpdates). A fresh fix replaces any negative
        // restored accuracy, so the circle returns to its normal colour.
        if (this.map == null) return;

        // remember current location
        lastKnownLocation = new LatLng(
                location.getLatitude(),
                location.getLongitude()
        );
        // The temporary line is rebuilt before the marker moves, so both use this same fix.
        lastKnownLocationAccuracy = location.getAccuracy();

        // rebuild temporary line to the current location
        if (temporaryLineStartPoint != null) rebuildTemporaryLine();

        // move marker on map to the current location
        repositionMyMarker(false);  // if already exists

        // if requested - move current location in the middle
        if (requestOnceScrollToMyLocation) {
            // Cleared before scrolling, so only one fix per request recentres the camera.
            requestOnceScrollToMyLocation = false;
            scrollToMyLastLocation(true);
        }

        // process notifications to activity for the rest of UI to arrange
        if (activity != null) activity.notifyOnMyLocationChange(location);
    }

    /**
     * Battery level and icon are read only when the marker is created. Pass true to rebuild the
     * marker with current values; false just moves it.
     */
    public void repositionMyMarker(boolean recreateMarker) {
        if (map == null) return;

        if (lastKnownLocation == null) return;

        if (myMarkerOnMap != null && recreateMarker) {
            myMarkerOnMap.remove();
            myMarkerOnMap = null;
        }

        if (myMarkerOnMap == null) {
            // create marker
            BatteryManager bm = (BatteryManager)activity.getSystemService(Context.BATTERY_SERVICE);
            int iBatteryP = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Bitmap bitmap = Utils.getBitmapFromLocalFile(activity, Consts.C_MY_AVATAR_FILENAME);
            myMarkerOnMap = Contact.utl_createMarker(activity, iBatteryP, bitmap, null, map, lastKnownLocation, true, true, Consts.C_MAP_MARKER_TAG_ME);
        }
        else {
            // move existing marker to a new location
            myMarkerOnMap.setPosition(lastKnownLocation);
        }

        // draw accuracy circle
        // apply accuracy circle style
        float fCircleRadius = Math.abs(lastKnownLocationAccuracy); // if accuracy is negative - ignore at the moment, treat exactly the same
        // The colour is used as six hex digits without '#'. Prefix "#22" makes #AARRGGBB with
        // alpha 0x22 (34/255, about 13%), e.g. "#22d257a7".
        String sColorStroke = Contact.TRACK_COLORS[0];
        String sColorFill ="#22" + sColorStroke;

        if (myAccuracyCircleOnMap == null) {
            myAccuracyCircleOnMap = addCircle(map, lastKnownLocation, (double) fCircleRadius, sColorFill, "#" + sColorStroke, 2);
            // The z-index is set only at creation. Later calls just move and resize the circle.
            myAccuracyCircleOnMap.setZIndex(Consts.ZIndexOnMap.ACCURACY_CIRCLE.getValue());
        }
        else {
            myAccuracyCircleOnMap.setCenter(lastKnownLocation);
            myAccuracyCircleOnMap.setRadius(fCircleRadius);
        }

        // mark negative accuracy circle with a different colour
        if (lastKnownLocationAccuracy < 0) {
            // A negative accuracy marks a position restored from preferences. The colours are
            // applied on every call, so the circle switches back after the first real fix.
            sColorStroke = "d257a7";
            sColorFill ="#22" + sColorStroke;
        }

        myAccuracyCircleOnMap.setFillColor(Color.parseColor(sColorFill));
        myAccuracyCircleOnMap.setStrokeColor(Color.parseColor("#" + sColorStroke));
    }

    public void setMyMarkerZIndex(int zIndex) {
        if (myMarkerOnMap == null) return;
        myMarkerOnMap.setZIndex(zIndex);
    }

    /**
     * Needs activity to be non-null and an ongoing track present. The reset branch shows zero
     * distance and a point count of 1.
     */
    public synchronized void updateMyOngoingTrackStats(boolean bReset) {
        TextView textView1 = activity.findViewById(R.id.my_track_stats_text_1);
        TextView textView2 = activity.findViewById(R.id.my_track_stats_text_2);

        Track track = AccountManager.getInitializedInstance().getMyOngoingTrack();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date start = track.getStartDateConvertedToLocal();

        String sStart = sdf.format(start);
        String sKmUnits = activity.getString(R.string.update_interval_distance_km);

        if (bReset) {
            textView1.setText(sStart + "\n00:00");
            textView2.setText("0.0 " + sKmUnits + "\n1");
        }
        else {
            Date now = new Date();
            // The int cast keeps durations valid below about 24.8 days (2^31 ms).
            int millis = (int)(now.getTime() - start.getTime());
            int hours = millis / (1000 * 60 * 60);
            // Example: 5,430,000 ms gives hours 1 and mins 30; leftover seconds are dropped. Hours
            // are not wrapped at 24.
            int mins = (millis - (hours * 1000 * 60 * 60)) / (1000 * 60);

            String sDuration = String.format("%02d:%02d", hours, mins);

            float fTotalDistance = track.getTotalDistance();
            int counter = track.getPointsCount();

            // add temporary line part from last known track point to my current position
            LatLng lastTrackPoint = track.getLastPoint();
            if (lastTrackPoint != null & lastKnownLocation != null) {
                float[] temp = new float[1];
                Location.distanceBetween(lastTrackPoint.latitude, lastTrackPoint.longitude, lastKnownLocation.latitude, lastKnownLocation.longitude, temp);
                float fDiff = temp[0];
                // The stats include the live leg from the last track point to the current fix.
                fTotalDistance += fDiff;

                // this is also important for the number of track points
                // but take into account only if more than 10 meters since the last point
                if (10 < fDiff) counter++;
            }

            float fDistanceInKm = fTotalDistance / 1000; // meters to km
            // Formats with the default locale, so the decimal separator may be a comma.
            String sDistance = String.format("%.1f", fDistanceInKm);

            textView1.setText(sStart + "\n" + sDuration);
            textView2.setText(sDistance + " " + sKmUnits + "\n" + counter);
        }
    }

    /**
     * Passing null removes the temporary line, because the rebuild removes first and then returns.
     */
    public void setTemporaryLineStart(LatLng lineFrom) {
        temporaryLineStartPoint = lineFrom;
        rebuildTemporaryLine();
    }

    private synchronized void rebuildTemporaryLine() {
        // rebuild a temporary path line from last registered track point to current location
        if (temporaryLine != null) {
            temporaryLine.remove();
            temporaryLine = null;
        }

        // If there is no start point or no fix yet, the old line is gone and no new one is drawn.
        if (temporaryLineStartPoint == null || lastKnownLocation == null) return;

        // create temporary track line
        PolylineOptions polylineOptions = new PolylineOptions();

        polylineOptions.add(temporaryLineStartPoint);
        polylineOptions.add(lastKnownLocation);

        temporaryLine = map.addPolyline(polylineOptions);

        Track.stylePolylineCommon(temporaryLine);

        // Runs on every fix while a start point is set, so the stats refresh about every 7 s.
        updateMyOngoingTrackStats(false);
    }

    // moves map camera to the last known location
    public void scrollToMyLastLocation(boolean bAnimateMove) {
        scrollToLocation(lastKnownLocation, bAnimateMove);
    }

    // moves map camera to the given location
    public void scrollToLocation(LatLng location, boolean bAnimateMove) {
        if (map == null || location == null) return;

        // Keeps a closer zoom chosen by the user and never zooms out below DEFAULT_ZOOM (16).
        float zoom = Math.max(map.getCameraPosition().zoom, DEFAULT_ZOOM);
        if (bAnimateMove) {
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(location, zoom));

        }
        else {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(location, zoom);
            map.moveCamera(cu);
        }
    }

    // next time the location obtained, centers the map in the current location
    // useful if the map is currently out of our current location and we want to make it visible
    public void requestOnceScrollToMyLocationWhenObtained() {
        requestOnceScrollToMyLocation = true;
    }

    // called on start (true) and stop (false) of the app
    // should not be called on pause/resume of activity, because it does not properly re-attaches, if you do not grant the permission
    public void enableRefreshingCurrentLocation(boolean bEnable) {
        // enables/disables getting current location periodically
        // should be called on start/stop of the activity
        // calling on stop will make the app saving battery

        // cannot just stop updates on pausing activity
        // if user moves to the camera or phone dialer in full screen,
        // and does not allow permission, the listener will never resume locations processing
        // and even explicitly called start request in the resume() will not help

        if (bEnable) {
            startLocationUpdates();
        }
        else {
            // stop refreshing - not needed at the moment, or in the background
            Log.i(TAG, "disable refreshing current location");
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);
            if (locationClient != null) locationClient.removeLocationUpdates(locationCallback);
            // Reset so the next enable registers the callback again.
            locationUpdatesStarted = false;
        }
    }

    // enables current location update (if not yet started)
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // The flag prevents duplicate registrations of the same callback.
        if (this.map == null || locationUpdatesStarted ) {
            Log.i(TAG, "startLocationUpdates -> ignoring");
            return;
        }

        // Returns without setting the flag, so a later call can retry once permission has been
        // granted.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "startLocationUpdates - no permission -> ignoring");
            return;
        }
        Log.i(TAG, "startLocationUpdates");

        // location updates each 7 sec
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval and fastest interval are equal, so updates arrive no more often than every 7 s.
        locationRequest.setInterval(7000);        //7 seconds, in milliseconds
        locationRequest.setFastestInterval(7000); //7 seconds, in milliseconds

        // The main looper delivers callbacks on the UI thread, where map objects may be touched.
        LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

        locationUpdatesStarted = true;
    }

    private void onLocationAvailabilityChanged(LocationAvailability locationAvailability) {
        // automatically called by google location services
        boolean bIsAvailable = locationAvailability.isLocationAvailable();
        Log.i(TAG, "onLocationAvailabilityChanged: available = " + (bIsAvailable ? "Y" : "N"));
    }

    // returns instance to GoogleMap object
    public GoogleMap getMap() {
        if (map == null) {
            Log.e(TAG, "getMap() -> returns NULL !!! ERROR !!!");
        }
        return map;
    }

    // sets last map/layer
    // must be initialized, otherwise does nothing
    private void restoreLastParameters() {
        SharedPreferences pref = Settings.getInitializedInstance().getSharedPreferences();

        double lat = Utils.utl_getDouble(pref, KEY_LAST_KNOWN_CAMERA_LOCATION + "_lat", 0);
        double lng = Utils.utl_getDouble(pref, KEY_LAST_KNOWN_CAMERA_LOCATION + "_lng", 0);

        // When no zoom was saved, the current camera zoom is kept.
        float fLastZoom = pref.getFloat(KEY_LAST_KNOWN_CAMERA_LOCATION + "_zoom", map.getCameraPosition().zoom);
        LatLng lastLocationCamera = new LatLng(lat, lng);

        // The point 0,0 means "nothing saved", so a real position of exactly 0,0 is never
        // restored.
        if (lat != 0 || lng != 0) {
            // sets the last closed screen
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocationCamera, fLastZoom));
        }

        lat = Utils.utl_getDouble(pref, KEY_LAST_KNOWN_MY_LOCATION + "_lat", 0);
        lng = Utils.utl_getDouble(pref, KEY_LAST_KNOWN_MY_LOCATION + "_lng", 0);

        // try to restore last known position - just in case we cannot get current
        if (lat != 0 || lng != 0) {
            lastKnownLocation = new LatLng(lat, lng);
            // Default 1 becomes -1 below.
            lastKnownLocationAccuracy = pref.getFloat(KEY_LAST_KNOWN_MY_LOCATION + "_accuracy", 1);
            // abs() then negate keeps the value negative even if a negative accuracy was saved.
            lastKnownLocationAccuracy = Math.abs(lastKnownLocationAccuracy) * -1; // mark it negative, so it will be re-validated on the first GPS lock
            repositionMyMarker(false); // draw in last known location (but with a differently coloured accuracy circle)
        }

        // last selection of active layer
        LayerChooser.readParameters(pref, map);
    }

    // during tracking from background the location on UI should be updated also, so it will be properly restored, if the app is resumed
    static void saveUILocationsDuringBackgroundSharing(Location lastLocation) {
        SharedPreferences.Editor editor = Settings.getInitializedInstance().getSharedPreferencesEditor();

        // Camera and own position are set to the same point. The zoom is not written, so the
        // previously saved zoom remains.
        Utils.utl_putDouble(editor, KEY_LAST_KNOWN_CAMERA_LOCATION + "_lat", lastLocation.getLatitude());
        Utils.utl_putDouble(editor, KEY_LAST_KNOWN_CAMERA_LOCATION + "_lng", lastLocation.getLongitude());
        Utils.utl_putDouble(editor, KEY_LAST_KNOWN_MY_LOCATION + "_lat", lastLocation.getLatitude());
        Utils.utl_putDouble(editor, KEY_LAST_KNOWN_MY_LOCATION + "_lng", lastLocation.getLongitude());
        // Saved as reported. restoreLastParameters() makes it negative when reading.
        editor.putFloat(KEY_LAST_KNOWN_MY_LOCATION + "_accuracy", lastLocation.getAccuracy());
        editor.apply();
    }

    // saves last visible position to the preferences
    // must be initialized, otherwise does nothing
    public void saveLastCameraPosition() {
        // Does nothing without a map, so it must be called before cleanup clears map.
        if (map == null) return;

        SharedPreferences.Editor editor = Settings.getInitializedInstance().getSharedPreferencesEditor();

        if (lastKnownCameraPosition != null) {
            Utils.utl_putDouble(editor, KEY_LAST_KNOWN_CAMERA_LOCATION + "_lat", lastKnownCameraPosition.target.latitude);
            Utils.utl_putDouble(editor, KEY_LAST_KNOWN_CAMERA_LOCATION + "_lng", lastKnownCameraPosition.target.longitude);
            editor.putFloat(KEY_LAST_KNOWN_CAMERA_LOCATION + "_zoom", lastKnownCameraPosition.zoom);
        }

        // try to save current position also as last known
        if (lastKnownLocation != null) {
            Utils.utl_putDouble(editor, KEY_LAST_KNOWN_MY_LOCATION + "_lat", lastKnownLocation.latitude);
            Utils.utl_putDouble(editor, KEY_LAST_KNOWN_MY_LOCATION + "_lng", lastKnownLocation.longitude);
            editor.putFloat(KEY_LAST_KNOWN_MY_LOCATION + "_accuracy", lastKnownLocationAccuracy);
        }
        // apply() writes asynchronously. The in-memory preferences are updated at once.
        editor.apply();
    }

    /**
     * Checks only the GPS provider; network location is not considered.
     */
    public boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    // asks user to switch GPS on
    // the result will be caught in onActivityResult()
    public void showGpsEnableDialog(Activity activity) {
        Log.i(TAG, "showGpsEnableDialog");

        LocationRequest locationRequest = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        builder.addLocationRequest(locationRequest);

        LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity, MainActivity.REQUEST_CHECK_GPS_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    // adds a circle to the map
    public static Circle addCircle(GoogleMap map, LatLng center, double radius, String colorFill, String colorStroke, float strokeWidth) {
        // Colour strings must be accepted by Color.parseColor or it throws
        // IllegalArgumentException. The radius is in metres.
        return map.addCircle(new CircleOptions()
                .center(center)
                .fillColor(Color.parseColor(colorFill))
                .strokeColor(Color.parseColor(colorStroke))
                .strokeWidth(strokeWidth)
                .radius(radius));
    }
}
