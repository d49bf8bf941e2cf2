// Stand-in for the Google Play services maps API (not served here: Play services is a host program
// on the device, and the served maps build needs AndroidX, which does not fit the support-library
// classes this app uses). Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Moves the camera to the centre of the bounds. The size and padding are not used: this map
     * has no real viewport to fit, so the zoom stays as it is.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double latitude = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        if (west > east) {
            // The bounds cross the 180th meridian.
            east += 360;
        }
        double longitude = (west + east) / 2;
        if (longitude >= 180) {
            longitude -= 360;
        }
        return new CameraUpdate(new LatLng(latitude, longitude), Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
