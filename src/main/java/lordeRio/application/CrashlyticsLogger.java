/*
 * Sends log lines to both Logcat and the Crashlytics log. Each line is tagged with the simple
 * class name of the activity held by Application, or with "NullPointerException" when none is set.
 */
package lordeRio.application;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsLogger {
    private CrashlyticsLogger(){}

    public static void log(String message) {
        String tag;

        try {
            tag = Application.getActivity().getClass().getSimpleName();
        } catch (NullPointerException e) {
            tag = "NullPointerException";
        }

        log(Log.VERBOSE, tag, message);
    }

    public static void log(int priority, String tag, String message) {
        // Logcat always gets info level, whatever the priority, and a null message is replaced
        // only for Logcat.
        Log.i(tag, message == null ? "*Message is null*" : message);
        Crashlytics.getInstance().core.log(priority, tag, message);
    }

    public static void logException(Exception exception) {
        String tag;

        try {
            tag = Application.getActivity().getClass().getSimpleName();
        } catch (NullPointerException e) {
            tag = "NullPointerException";
        }

        Log.e(tag, exception.getLocalizedMessage(), exception);
        log(Log.VERBOSE, tag, exception.getLocalizedMessage());
        // After logging the message, records the exception itself as a non-fatal Crashlytics
        // report.
        Crashlytics.getInstance().core.logException(exception);
    }
}
