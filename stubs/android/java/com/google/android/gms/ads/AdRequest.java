// Stand-in for Google Play services ads (not served here: Play services is a host program on the
// device and no registry serves it for this build). Only the members the app calls. The request is
// built and never sent.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        /**
         * The device id is ignored in this stub; the real builder records it so that device
         * receives test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
