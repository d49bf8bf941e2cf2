// Stand-in for Google Play services auth (not served here: Play services is a host program on the
// device and no registry serves it for this build; the served sign-in builds also need AndroidX).
// Only the members the app calls; Auth.GoogleSignInApi is the one implementation.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
