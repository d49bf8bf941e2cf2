// Stand-in for the OneSignal push SDK (the served builds have another API and need Play services).
// Only the members the app calls: init() keeps the notification-opened handler, and
// notificationOpened stands in for the push service delivering an opened notification to it.
// com.onesignal.R is not here: the build generates it from resources.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public final class OneSignal {
    private static NotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(String message, JSONObject additionalData, boolean isActive);
    }

    /**
     * The context is ignored and nothing registers for push, so a handler only hears calls to
     * notificationOpened.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * Hands an opened notification to the handler kept by init(), as the push service would when
     * the user taps a notification. Does nothing before init().
     */
    public static void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
        NotificationOpenedHandler handler = notificationOpenedHandler;
        if (handler != null) {
            handler.notificationOpened(message, additionalData, isActive);
        }
    }

    public static final class Builder {
        private NotificationOpenedHandler handler;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            notificationOpenedHandler = handler;
        }
    }
}
