// Stand-in for Crashlytics (not served by any registry). Only the members the app calls: a Fabric
// kit whose core writes logs and exceptions to android.util.Log instead of a crash reporting
// service.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The last kit made is the one getInstance returns. */
    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }
}
