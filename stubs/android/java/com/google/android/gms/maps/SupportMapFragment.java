// Stand-in for the Google Play services maps API (not served here: Play services is a host program
// on the device, and the served maps build needs AndroidX, which does not fit the support-library
// classes this app uses). Only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support fragment that shows a plain light panel where the map would be. It can be declared
 * in a layout with a fragment tag. Each fragment keeps one GoogleMap.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8F0E0);
        return view;
    }

    /**
     * The callback gets the map on the main thread after the caller returns, so callers may ask
     * for the map in an Activity's onCreate.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This stub makes no thread check; the real getMapAsync throws IllegalStateException when
        // it is not called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
