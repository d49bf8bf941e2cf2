// Stand-in for Google Play services auth (not served here: Play services is a host program on the
// device and no registry serves it for this build; the served sign-in builds also need AndroidX).
// Only the members the app calls. The stand-in sign-in never succeeds, so nothing here makes an
// account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
