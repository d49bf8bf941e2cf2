// Stand-in for Google Play services analytics (not served here: Play services is a host program on
// the device and no registry serves it for this build). Only the members the app calls, plus
// getHits so a test can read what was sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records every hit in memory and writes it to the log instead of sending it.
 */
public final class Tracker {
    private static final String TAG = "Tracker";

    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker() {
    }

    public synchronized void send(Map<String, String> params) {
        hits.add(new HashMap<>(params));
        Log.i(TAG, "hit: " + params);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
