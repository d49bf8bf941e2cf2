// Stand-in for the Google Play services maps API (not served here: Play services is a host program
// on the device, and the served maps build needs AndroidX, which does not fit the support-library
// classes this app uses). Only the members the app calls, plus getters so a test can read the
// markers, the camera and the click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing: it keeps its markers, its camera (target and zoom), its UI settings
 * and its click listener. Camera animations finish at once.
 */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position goes into the marker in this stub; the real map applies all the
        // options, such as title and icon.
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            // The zoom is stored exactly as given in this stub; the real map clamps it to its
            // minimum and maximum zoom levels.
            cameraZoom = update.zoom;
        }
    }

    /** Applies the update at once; the duration is not used. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    /** A test calls onMapClick on this to stand for a tap on the map. */
    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }
}
