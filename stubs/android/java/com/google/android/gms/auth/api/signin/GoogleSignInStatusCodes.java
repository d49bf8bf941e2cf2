// Stand-in for Google Play services auth (not served here: Play services is a host program on the
// device and no registry serves it for this build; the served sign-in builds also need AndroidX).
// Only the members the app calls, plus the one code the stand-in sign-in returns.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_FAILED = 12500;

    private GoogleSignInStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        if (statusCode == SIGN_IN_FAILED) {
            return "SIGN_IN_FAILED";
        }
        return "unknown status code: " + statusCode;
    }
}
