// Stand-in for Google Maps' GoogleMap: a renderer is not rebuilt here; it keeps what the app sets and answers it back.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    View view; // set by SupportMapFragment
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap() {}

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }

    public Marker addMarker(MarkerOptions options) { return add(markers, new Marker(options, markers)); }
    public Polyline addPolyline(PolylineOptions options) { return add(polylines, new Polyline(options, polylines)); }
    public Circle addCircle(CircleOptions options) { return add(circles, new Circle(options, circles)); }

    private static <T> T add(List<T> list, T item) {
        list.add(item);
        return item;
    }

    public CameraPosition getCameraPosition() { return camera; }
    public void moveCamera(CameraUpdate update) { moveTo(update.position); }
    /** No animation is played: the camera ends at once where the animation would end. */
    public void animateCamera(CameraUpdate update) { moveTo(update.position); }

    /** Sets the camera now; the camera listeners then hear started, move and idle, as after a move. */
    private void moveTo(CameraPosition position) {
        camera = position;
        handler.post(() -> {
            if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    /** Answers a plain bitmap of the map view's size (at least 1x1), on the main thread. */
    public void snapshot(SnapshotReadyCallback callback) {
        int w = view == null ? 1 : Math.max(1, view.getWidth()), h = view == null ? 1 : Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(SupportMapFragment.BACKGROUND);
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // For the host and tests: what a user's tap would do, and what the map holds.

    /** A tap on the marker: the listener is asked, and unless it consumes the click the camera centres on the marker. */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) moveTo(new CameraPosition(marker.getPosition(), camera.zoom));
        return consumed;
    }

    /** A tap on the map where there is no marker. */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    /** left, top, right, bottom */
    public int[] getPadding() { return padding.clone(); }
}
