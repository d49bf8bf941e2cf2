// Stand-in for Crashlytics (not served by any registry). Only the members the app calls: logs and
// exceptions go to android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "CrashlyticsCore";

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg == null ? "null" : msg);
    }

    public void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
