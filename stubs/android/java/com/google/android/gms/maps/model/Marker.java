// Stand-in for the Google Play services maps API (not served here: Play services is a host program
// on the device, and the served maps build needs AndroidX, which does not fit the support-library
// classes this app uses). Only the members the app calls (addMarker's result), plus the position a
// test reads.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * Fixed for good; a real Marker can be moved.
     */
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
