// Stand-in for the Google Play services security provider installer (not served here: Play services
// is a host program on the device and no registry serves it for this build). Only the members the
// app calls. As on a device without Play services, installing the provider fails with
// GooglePlayServicesNotAvailableException.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {
    /** Error code for "Play services is missing". */
    private static final int SERVICE_MISSING = 1;

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        // Always throws; the real installer patches the security provider when Play services is
        // present.
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }
}
