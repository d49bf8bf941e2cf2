/*
 * Test helper that keeps pumping Robolectric's main looper so callbacks posted from other threads
 * actually run, then checks a condition. waitUntil is the core loop, and runFor,
 * nextStartedActivity, loadReferenceData and logIn all build on it. The state they share is the
 * application's queue of started activities and the "user" entry in the app's shared preferences.
 * visibleTexts walks a view tree on its own.
 */
package lordeRio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.screens.LoginScreen;
import lordeRio.screens.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app under Robolectric while its network callbacks arrive from OkHttp's threads: runs
 * the main looper until a condition holds, and reads what the screens show.
 */
public final class AppDriver {

    /**
     * This limit is real wall-clock time, measured with System.currentTimeMillis, not the looper's
     * simulated clock.
     */
    private static final long TIMEOUT_MS = 20000;

    private AppDriver() {
    }

    /** Runs the main looper (its clock included) until the condition holds; fails after 20 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Tasks that are already due run before the first check, so a condition that queued
            // work satisfies returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that turns true
            // late still wins that last pass.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The real sleep gives the network threads time to post, and idleFor then moves the
            // looper clock 100 ms on so delayed posts become due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Runs the main looper for a while, so that answers which must change nothing have come. */
    public static void runFor(String what, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition ignores the app and turns true once the wall clock passes end. A millis
        // well above 20000 therefore ends in the timeout error.
        waitUntil(what, () -> System.currentTimeMillis() > end);
    }

    /** The next activity the app starts, waiting for it while the looper runs. */
    public static Intent nextStartedActivity() throws Exception {
        // A one-element array lets the lambda hand the intent out, because a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", () -> {
            // Each call takes the intent off the application's queue, so it is not returned again.
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Runs the launcher, SplashScreen, until it opens HomeScreen: the reference data (regions,
     * cities, suburbs, categories, makes and models) is then in the Sugar tables. Returns the
     * intent for HomeScreen.
     */
    public static Intent loadReferenceData() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        return nextStartedActivity();
    }

    /**
     * Logs in through LoginScreen as a person would, and waits until BaseScreen has loaded and kept
     * the user (a user kept from an earlier login is dropped first, so the wait is for this one).
     * Clears the activities it started from the queue.
     */
    public static void logIn(String email, String password) throws Exception {
        // commit writes synchronously, so the wait below cannot succeed on a stale user.
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE)
                .edit().remove("user").commit();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((TextView) login.findViewById(R.id.ls_etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.ls_etPassword)).setText(password);
        login.findViewById(R.id.ls_btnLogin).performClick();
        // With "" as the default, a missing key counts as not loaded.
        waitUntil("the user to load", () -> !RuntimeEnvironment.getApplication()
                .getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE).getString("user", "").isEmpty());
        // This drains the queue until it is empty, so a later nextStartedActivity sees only
        // activities started afterwards.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what the login opened
        }
    }

    /** The texts of the visible TextViews (buttons and fields included) under a view, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields extend TextView, so they are caught here. Empty text adds
        // nothing.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        // Children are visited depth-first in index order, each parent's text before its
        // children's.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
