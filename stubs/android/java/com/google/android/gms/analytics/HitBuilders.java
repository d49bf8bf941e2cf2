// Stand-in for Google Play services analytics (not served here: Play services is a host program on
// the device and no registry serves it for this build). Only the members the app calls. A built
// event is a map with the keys "category", "action" and "label" (each only when set).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
        }

        public EventBuilder setCategory(String category) {
            // The real builder stores "&ec", "&ea" and "&el" and sets the hit type "&t" to
            // "event"; this stub uses plain names and no hit type.
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
