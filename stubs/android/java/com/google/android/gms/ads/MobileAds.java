// Stand-in for Google Play services ads (not served here: Play services is a host program on the
// device and no registry serves it for this build). Only the members the app calls. Initialising
// does nothing: no ads are shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
