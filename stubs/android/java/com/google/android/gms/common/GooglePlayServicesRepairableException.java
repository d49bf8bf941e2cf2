// Stand-in for Google Play services common (not served here: Play services is a host program on the
// device and no registry serves it for this build). A checked exception the app catches; no
// stand-in throws it, since Play services is absent rather than out of date.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
