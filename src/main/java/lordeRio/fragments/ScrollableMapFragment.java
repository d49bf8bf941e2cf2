/*
 * Lets a map sit inside a scrolling parent: onCreateView wraps the map view from
 * SupportMapFragment in a FrameLayout whose dispatchTouchEvent calls the listener on down and move
 * events and then hands every event on unchanged. The listener is optional and can be set or
 * replaced at any time, because the wrapper reads the field on each event.
 */
package lordeRio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment for use inside a scrolling layout. Every touch that starts or moves on the map is
 * reported to the listener before the map handles it, so the listener can stop the surrounding
 * scroll view from taking the gesture.
 */
public class ScrollableMapFragment extends SupportMapFragment {

    /**
     * Told about each touch on the map.
     */
    public interface OnTouchListener {
        void onTouch();
    }

    private OnTouchListener m_listener;

    public ScrollableMapFragment() {
    }

    public void setListener(OnTouchListener listener) {
        m_listener = listener;
    }

    /**
     * Wraps the map's view in a layout that reports touches before passing them on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the map view as usual; the wrapper becomes the fragment's root
        // view.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(mapView);

        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                // Up, cancel and extra-finger down or up events match neither case and reach the
                // map without a call.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (m_listener != null) {
                        m_listener.onTouch();
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
