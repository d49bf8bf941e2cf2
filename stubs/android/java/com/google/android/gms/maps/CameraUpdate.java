// Stand-in for the Google Play services maps API (not served here: Play services is a host program
// on the device, and the served maps build needs AndroidX, which does not fit the support-library
// classes this app uses). Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera change made by CameraUpdateFactory. A null target or a NaN zoom leaves that part of
 * the camera as it is.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
