// Stand-in for the roughike BottomBar library, 1.x API (not served by any registry). Only the
// members the app calls. A real small tab bar: one clickable TextView per item of a menu resource,
// showing the item's title and tagged with the item's id, added at the bottom of the layout it is
// attached to.
package com.roughike.bottombar;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection rules: setting the listener reports the selected tab through onMenuTabSelected;
 * a tap on another tab selects it and reports it; a tap on the selected tab reports
 * onMenuTabReSelected; setDefaultTabPosition selects a tab and reports it only when the
 * selection changes and a listener is set.
 */
public class BottomBar extends LinearLayout {
    private static final int BACKGROUND_COLOR = 0xFFF5F5F5;
    private static final int TEXT_COLOR = 0xFF757575;
    private static final int SELECTED_TEXT_COLOR = 0xFF212121;

    private final List<TextView> tabs = new ArrayList<>();
    private final List<Integer> itemIds = new ArrayList<>();
    private int selectedPosition = -1;
    private int defaultPosition = 0;
    private OnMenuTabClickListener listener;

    public BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    /** Adds a bar at the bottom of the given layout (or of its parent if it is not a layout). */
    public static BottomBar attach(View view, Bundle savedInstanceState) {
        // The saved state is ignored, so after recreation the bar starts on the default tab; the
        // library's attach restores the tab last selected.
        BottomBar bottomBar = new BottomBar(view.getContext());
        ViewGroup parent = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        bottomBar.addTo(parent);
        return bottomBar;
    }

    /** Adds a bar at the bottom of the coordinator layout. It does not hide on scroll. */
    public static BottomBar attachShy(CoordinatorLayout coordinatorLayout, View scrollingContent, Bundle savedInstanceState) {
        BottomBar bottomBar = new BottomBar(coordinatorLayout.getContext());
        bottomBar.addTo(coordinatorLayout);
        return bottomBar;
    }

    private void addTo(ViewGroup parent) {
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            parent.addView(this, params);
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            parent.addView(this, params);
        } else {
            parent.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * noTabletGoodness, noTopOffset and useFixedMode do nothing in this stub, so every device gets
     * the same plain row; in the library they change the layout.
     */
    public void noTabletGoodness() {
    }

    public void noTopOffset() {
    }

    public void useFixedMode() {
    }

    /** Replaces the tabs with one per item of the menu resource and selects the default tab. */
    public void setItems(int menuRes) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);

        removeAllViews();
        tabs.clear();
        itemIds.clear();
        selectedPosition = -1;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            final int position = i;

            TextView tab = new TextView(getContext());
            tab.setText(item.getTitle());
            tab.setTag(item.getItemId());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setClickable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(position);
                }
            });
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            tabs.add(tab);
            itemIds.add(item.getItemId());
        }

        if (defaultPosition < tabs.size()) {
            select(defaultPosition);
        }
    }

    public void setDefaultTabPosition(int position) {
        defaultPosition = position;
        if (position >= tabs.size() || position == selectedPosition) {
            return;
        }
        select(position);
        if (listener != null) {
            listener.onMenuTabSelected(itemIds.get(position));
        }
    }

    public void setOnMenuTabClickListener(OnMenuTabClickListener listener) {
        this.listener = listener;
        if (listener != null && selectedPosition >= 0) {
            listener.onMenuTabSelected(itemIds.get(selectedPosition));
        }
    }

    private void onTabClicked(int position) {
        if (position == selectedPosition) {
            if (listener != null) {
                listener.onMenuTabReSelected(itemIds.get(position));
            }
            return;
        }
        select(position);
        if (listener != null) {
            listener.onMenuTabSelected(itemIds.get(position));
        }
    }

    private void select(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
        selectedPosition = position;
    }
}
