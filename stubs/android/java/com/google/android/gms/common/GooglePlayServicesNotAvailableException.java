// Stand-in for Google Play services common (not served here: Play services is a host program on the
// device and no registry serves it for this build). Thrown by the stand-ins of ProviderInstaller
// and AdvertisingIdClient, as on a device without Play services.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
