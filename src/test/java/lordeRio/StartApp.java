/*
 * Drives the app end to end by following started activities. Each Intent that the current screen
 * starts is turned back into an activity of the named class and set up, until a HomeScreen
 * appears. It then waits for that screen's results list to fill.
 */
package lordeRio;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import lordeRio.application.R;
import lordeRio.screens.HomeScreen;
import lordeRio.screens.SplashScreen;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host (the README's start command runs it): starts the
 * server stand-in, lets Robolectric create the Application from the manifest and launch
 * SplashScreen, then follows the screens the app opens while the main looper runs, printing each
 * one and its visible texts, until HomeScreen shows the recommended adverts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before any activity is built and stopped in the finally block, so
        // a failed run does not leave it running.
        ServerStandIn.start();
        try {
            Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            show(screen);
            while (!(screen instanceof HomeScreen)) {
                Intent next = AppDriver.nextStartedActivity();
                // The next activity's class comes from the Intent's component name. The Intent
                // itself is passed to buildActivity so its extras reach the new screen.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                show(screen);
            }
            final Activity home = screen;
            AppDriver.waitUntil("the recommended adverts", () ->
                    ((RecyclerView) home.findViewById(R.id.sf_rvSearchResults)).getAdapter().getItemCount() > 0);
            show(home);
        } finally {
            ServerStandIn.stop();
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
