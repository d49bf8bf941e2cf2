// Stand-in for the Fabric SDK (not served by any registry). Only the members the app calls. with()
// starts nothing: the Crashlytics stand-in logs locally and needs no set-up.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Kits are never started, unlike Fabric's with().
        return new Fabric();
    }
}
