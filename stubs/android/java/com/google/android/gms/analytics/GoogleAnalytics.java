// Stand-in for Google Play services analytics (not served here: Play services is a host program on
// the device and no registry serves it for this build). Only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configuration resource is not read: the stand-in tracker sends nothing. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
