/*
 * Robolectric tests of paths driven by the platform rather than by taps on a screen: a push
 * notification being opened, the repeating token refresh, the version check on start and on return
 * to HomeScreen, and a hidden popup on the login screen that switches the server connection. The
 * rule built by ServerStandIn.perTest wraps every test. Assertions read shared preferences, the
 * server's state, started intents, dialogs and toasts. Asynchronous results are awaited with
 * AppDriver.waitUntil.
 */
package lordeRio.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lordeRio.models.Version;
import lordeRio.screens.AdvertDetailsScreen;
import lordeRio.screens.HomeScreen;
import lordeRio.screens.LoginScreen;
import lordeRio.screens.UpdateScreen;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Platform jobs: push notification opens an advert (J3), scheduled token refresh (J2), update
 * check (J4) and the hidden connection-type switch (J5).
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        // Settings.PreferenceName is the file read here for username, password, token and expires.
        return app.getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE);
    }

    /** The installed app's version, as the update check reads it. */
    private void installedVersion(String name, int code) {
        // Edits in place the package info held by the shadow package manager, so later lookups of
        // this package see the given name and code.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = name;
        info.versionCode = code;
    }

    /** A new process would schedule the refresh afresh: the schedule is kept in a static. */
    private void restartTokenRefreshSchedule() {
        // cancel(false) lets a run already in progress finish. runScheduler then schedules again,
        // so the next first run sees the preferences this test has set.
        Application.scheduleHandle.cancel(false);
        app.runScheduler();
    }

    // ---------------------------------------------------------------- J3 push notification

    @Test
    public void openedNotificationOpensItsAdvert() throws Exception {
        // A numeric advertId in the notification's additional data is what leads to
        // AdvertDetailsScreen.
        OneSignal.notificationOpened("New car", new JSONObject().put("advertId", "101"), false);

        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(AdvertDetailsScreen.class.getName(), intent.getComponent().getClassName());
        final AdvertDetailsScreen details = Robolectric.buildActivity(AdvertDetailsScreen.class, intent).setup().get();
        // The title comes from the server's advert 101, so this waits for the details request to
        // complete and fill the view.
        AppDriver.waitUntil("the advert's title", () -> "2019 Toyota Corolla 1.8 Prestige".equals(
                ((TextView) details.findViewById(R.id.ads_tvAdvertTitle)).getText().toString()));
    }

    @Test
    public void notificationWithNonNumericAdvertIdOpensNothing() throws Exception {
        OneSignal.notificationOpened("New car", new JSONObject().put("advertId", "abc"), false);

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- J2 token refresh

    @Test
    public void scheduledRunRefreshesThePasswordUsersToken() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        // The login token and the server's token count are captured first; the refresh must
        // replace the token and add one token on the server.
        final String loginToken = prefs().getString("token", "");
        int tokens = ServerStandIn.state().get("activeTokens").getAsInt();

        restartTokenRefreshSchedule();

        AppDriver.waitUntil("a refreshed token", () -> !loginToken.equals(prefs().getString("token", "")));
        assertEquals(tokens + 1, ServerStandIn.state().get("activeTokens").getAsInt());
        // A positive expiry shows that the refresh also stored when the new token runs out.
        assertTrue(prefs().getLong("expires", 0) > 0);
    }

    @Test
    public void scheduledRunWithoutStoredIdRequestsNoToken() throws Exception {
        // Only the credentials are written, not the stored id that a refresh needs.
        prefs().edit().putString("username", "thandi@example.com").putString("password", "secret123").commit();

        restartTokenRefreshSchedule();

        // After its first run the schedule's next run is 600 s away.
        AppDriver.waitUntil("the scheduled run", () -> Application.scheduleHandle.getDelay(TimeUnit.SECONDS) > 60);
        // Once the delay exceeds 60 s, the first run is over. Waiting until it drops below 599 s
        // lets at least a second pass, so a token request started by that run would have time to
        // show in the checks below.
        AppDriver.waitUntil("a second", () -> Application.scheduleHandle.getDelay(TimeUnit.SECONDS) < 599);
        assertEquals("", prefs().getString("token", ""));
        // Zero active tokens means no token was issued by the server at all.
        assertEquals(0, ServerStandIn.state().get("activeTokens").getAsInt());
    }

    // ---------------------------------------------------------------- J4 update check

    @Test
    public void returningAfterFiveSecondsAwayOpensUpdateScreenAndLaterClosesIt() throws Exception {
        installedVersion("1.0", 1);   // older than the server's latest 1.1.0
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        // Setting up HomeScreen already runs one check, which opens UpdateScreen. That intent is
        // consumed here, so the later assertions see only new starts.
        assertEquals(UpdateScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());

        // A pause followed at once by a resume is too short an absence, so that resume starts
        // nothing.
        home.pause().resume().pause();   // back at once: no check
        final long away = new Date().getTime();
        // Five real seconds must pass while paused, and no screen may start during that time.
        AppDriver.waitUntil("five seconds away", () -> new Date().getTime() - away >= 5000);
        assertNull(shadowOf(app).getNextStartedActivity());

        home.resume();
        Intent update = AppDriver.nextStartedActivity();
        assertEquals(UpdateScreen.class.getName(), update.getComponent().getClassName());
        assertEquals("1.1.0", ((Version) update.getSerializableExtra("version")).getToVersionName());

        // HomeScreen is paused as it would be with UpdateScreen in front; then tapping Later must
        // finish UpdateScreen.
        home.pause();
        UpdateScreen screen = Robolectric.buildActivity(UpdateScreen.class, update).setup().get();
        screen.findViewById(R.id.us_btnLater).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forcedUpdateLeavesOnlyUpdateScreen() throws Exception {
        installedVersion("0.9", 0);   // below the server's minimum 1.0

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();

        Intent update = AppDriver.nextStartedActivity();
        assertEquals(UpdateScreen.class.getName(), update.getComponent().getClassName());
        // The flags are compared exactly: the update opens in a new task that clears the old one,
        // and HomeScreen finishes, leaving only UpdateScreen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, update.getFlags());
        assertTrue(home.isFinishing());
        UpdateScreen screen = Robolectric.buildActivity(UpdateScreen.class, update).setup().get();
        assertEquals("Leave", ((TextView) screen.findViewById(R.id.us_btnLater)).getText().toString());
    }

    @Test
    public void updateScreenWithoutAVersionOffersTheUpdate() throws Exception {
        // Opened from the drawer with no version extra, the screen shows the optional-update
        // label.
        Intent intent = new Intent(app, UpdateScreen.class).putExtra("from", "drawer");

        UpdateScreen screen = Robolectric.buildActivity(UpdateScreen.class, intent).setup().get();
        assertEquals("Update Later", ((TextView) screen.findViewById(R.id.us_btnLater)).getText().toString());
    }

    @Test
    public void failedCheckWithUpdateScreenInFrontToastsTheError() throws Exception {
        // Stopping the server makes the update check's request fail while UpdateScreen is in
        // front.
        ServerStandIn.stop();
        Intent intent = new Intent(app, UpdateScreen.class).putExtra("version", new Version(true, false, "1.1.0", 2));

        Robolectric.buildActivity(UpdateScreen.class, intent).setup();

        final String error = app.getString(R.string.message_send_error);
        // The toast appears asynchronously, so its text is polled until it matches the app's
        // send-error string.
        AppDriver.waitUntil("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------- J5 connection type

    private AlertDialog openEasterPopup() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // Five taps on the first hidden button and then five on the second open the connection
        // popup, and the latest dialog shown is taken to be that popup.
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.btnEasterEggA).performClick();
        }
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.btnEasterEggB).performClick();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private SharedPreferences connectionPrefs() {
        // The connection type is kept in its own preference file, named by a string resource, not
        // in Settings.PreferenceName.
        return app.getSharedPreferences(app.getString(R.string.easter_preference_file_key), Context.MODE_PRIVATE);
    }

    @Test
    public void easterPopupSwitchesToTheDeveloperServer() throws Exception {
        AlertDialog popup = openEasterPopup();
        ((EditText) popup.findViewById(R.id.edtPassword)).setText("Grey Knights");
        ((RadioButton) popup.findViewById(R.id.radioDev)).setChecked(true);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the positive button posted before the stored type
        // and the Retrofit base URL are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // 1 is the value stored for the developer choice; -1 is only this test's default for a
        // missing key.
        assertEquals(1, connectionPrefs().getInt("type", -1));
        assertEquals("http://api.classifieds.example/", Settings.getRetrofit().baseUrl().toString());
    }

    @Test
    public void easterPopupWithWrongPasswordChangesNothing() throws Exception {
        AlertDialog popup = openEasterPopup();
        ((EditText) popup.findViewById(R.id.edtPassword)).setText("grey knights");
        ((RadioButton) popup.findViewById(R.id.radioDev)).setChecked(true);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for any toast gives the rejected attempt time to report before the checks.
        AppDriver.waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        // The missing key and a base URL other than the developer one together show that nothing
        // was switched.
        assertEquals(-1, connectionPrefs().getInt("type", -1));
        assertNotEquals("http://api.classifieds.example/", Settings.getRetrofit().baseUrl().toString());
    }
}
