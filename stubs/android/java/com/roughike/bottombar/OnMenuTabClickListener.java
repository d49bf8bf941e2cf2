// Stand-in for the roughike BottomBar library, 1.x API (not served by any registry). Only the
// members the app calls.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {
    void onMenuTabSelected(int menuItemId);

    void onMenuTabReSelected(int menuItemId);
}
