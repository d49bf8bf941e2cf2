// Stand-in for Google Play services auth (not served here: Play services is a host program on the
// device and no registry serves it for this build; the served sign-in builds also need AndroidX).
// Only the members the app calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    /** Status code of a successful call. */
    private static final int SUCCESS = 0;

    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success in this stub; a real Status also treats negative codes,
        // such as a cached success, as success.
        return status.getStatusCode() == SUCCESS;
    }

    /** Null unless the sign-in succeeded. */
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
