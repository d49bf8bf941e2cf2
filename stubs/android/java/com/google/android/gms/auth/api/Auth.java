// Stand-in for Google Play services auth (not served here: Play services is a host program on the
// device and no registry serves it for this build; the served sign-in builds also need AndroidX).
// Only the members the app calls. This sign-in never signs anyone in: the sign-in intent names an
// activity that nothing answers, and every result read back is a failure with status
// SIGN_IN_FAILED.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    /** Action of the sign-in intent; no activity on this device declares it. */
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED));
        }
    };

    private Auth() {
    }
}
