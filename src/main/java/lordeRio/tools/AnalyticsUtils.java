/*
 * Records a user action as one Google Analytics event on the Application's default tracker. The
 * screen name becomes the event category and the action name becomes the event action, and no
 * label or value is set.
 */
package lordeRio.tools;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import lordeRio.application.Application;

/**
 * Sends user actions to analytics through the application's default tracker.
 */
public class AnalyticsUtils {

    /**
     * Sends one event whose category is the screen name and whose action is the action name.
     */
    public static void sendAction(Application application, String screen, String action) {
        Tracker tracker = application.getDefaultTracker();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(screen)
                .setAction(action)
                .build());
    }
}
