// Stand-in for Google Play services common.api (not served here: Play services is a host program on
// the device and no registry serves it for this build). A type only: the app holds a field of it
// and passes it to the sign-in stand-in, which does not use it.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
