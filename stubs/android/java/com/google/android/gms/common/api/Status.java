// Stand-in for Google Play services common.api (not served here: Play services is a host program on
// the device and no registry serves it for this build). Only the members the app calls.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
