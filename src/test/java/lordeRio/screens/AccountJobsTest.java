/*
 * Drives the account screens end to end under Robolectric: log in, Google sign-in, register,
 * forgot password, change password, profile update and log out, each against a fresh
 * ServerStandIn. Screens are built with Robolectric.buildActivity, their fields are filled through
 * setText and their buttons are clicked. AppDriver.waitUntil polls for the results of asynchronous
 * calls, and AppDriver.nextStartedActivity reports the screen that was launched next. Each outcome
 * is checked in up to three places: the started intent, the app's SharedPreferences under
 * Settings.PreferenceName (token, user, password), and the server's JSON state read through
 * ServerStandIn.state(). The helpers at the end wrap these lookups and the drawer clicks.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.NavMenuItem;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 11, the account jobs: log in (J21), Google sign-in (J22), register (J23), forgot password
 * (J24), change password (J25), update profile and log out (J26), each from its start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A server per test means registrations, resets and password changes start from the same seed
     * each time, so a test that changes a password cannot break the later logins of another test.
     */
    @Rule
    public final TestRule server = ServerStandIn.perTest();

    // ------------------------------------------------------------------ J21 log in

    @Test
    public void headerLoginButtonLogsInAndOpensMyAdverts() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The drawer header's login button is not there straight after setup, so the test waits
        // for it before clicking.
        AppDriver.waitUntil("the drawer header", () -> home.findViewById(R.id.nh_btnLogin) != null);
        home.findViewById(R.id.nh_btnLogin).performClick();
        Intent login = AppDriver.nextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());

        // logInOn only clicks the button; the screen that login opens is read afterwards through
        // nextScreen.
        LoginScreen screen = logInOn(login, "thandi@example.com", "secret123");

        // The next screen depends on the account: this one opens My adverts, while the business
        // account in the next test opens My leads.
        assertEquals(MyAdvertsScreen.class.getName(), nextScreen());
        // Passing "" as the default lets isEmpty and contains run even when the key was never
        // written.
        assertFalse(prefs().getString("token", "").isEmpty());
        assertTrue(prefs().getString("user", "").contains("thandi@example.com"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void businessPackageLandsOnMyLeads() throws Exception {
        logInOn(new Intent(RuntimeEnvironment.getApplication(), LoginScreen.class), "sales@vanwykmotors.example", "motors123");

        assertEquals(MyLeadsListScreen.class.getName(), nextScreen());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        screen.findViewById(R.id.ls_btnLogin).performClick();
        // With both fields empty, each field's own error label shows before any request is made.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ls_tvEmailErrorMsg).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ls_tvPasswordErrorMsg).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        setText(screen, R.id.ls_etEmail, "thandi@example.com");
        setText(screen, R.id.ls_etPassword, "wrong");
        screen.findViewById(R.id.ls_btnLogin).performClick();

        // A wrong password is only found out by the server, so the combined error label appears
        // asynchronously and has to be waited for; after that, no token is stored and no screen
        // has started.
        AppDriver.waitUntil("the login error", () ->
                screen.findViewById(R.id.ls_tvUsernamePasswordErrorMsg).getVisibility() == View.VISIBLE);
        assertEquals("Wrong username / password", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("token", ""));
        assertTrue(noScreenStarted());
    }

    @Test
    public void loginFromMyAlertsReturnsToMyAlerts() throws Exception {
        // Logged out, My alerts sends the user to log in and finishes in onCreate.
        Robolectric.buildActivity(MyAlertsListScreen.class).create();
        // Because the login was started from My alerts, the successful login returns to My alerts
        // rather than to the My adverts screen that a plain login opens.
        Intent login = AppDriver.nextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());

        logInOn(login, "thandi@example.com", "secret123");

        assertEquals(MyAlertsListScreen.class.getName(), nextScreen());
    }

    // ------------------------------------------------------------------ J22 Google sign-in

    @Test
    public void googleSignInFailureLeavesTheLoginScreenUsable() throws Exception {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        screen.findViewById(R.id.ls_sibGoogleSignIn).performClick();
        // The activity's own shadow records the sign-in intent it started for a result, which is
        // what receiveResult answers below.
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN", signIn.getAction());

        // A cancelled result with null data must leave the screen open and usable, with no dialog
        // showing, no screen started and no user saved.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(noScreenStarted());
        assertFalse(screen.isFinishing());
        assertEquals("", prefs().getString("user", ""));
    }

    @Test
    public void googleLoginSuccessShowsTheEmailAndSignsOut() throws Exception {
        // A session is stored before the screen is built, so the screen has a signed-in user's
        // email to show.
        AppDriver.logIn("thandi@example.com", "secret123");
        GoogleLoginSuccessScreen screen = Robolectric.buildActivity(GoogleLoginSuccessScreen.class).setup().get();
        assertEquals("thandi@example.com", ((TextView) screen.findViewById(R.id.glss_tvEmailAddress)).getText().toString());

        screen.findViewById(R.id.glss_tvSignOut).performClick();

        Intent login = AppDriver.nextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        // Signing out opens the login screen with relogin set to true, and the stored token is
        // cleared.
        assertTrue(login.getBooleanExtra("relogin", false));
        assertEquals("", prefs().getString("token", ""));
    }

    // ------------------------------------------------------------------ J23 register

    @Test
    public void drawerRegisterCreatesPrivateAndTradeUsersThatCanLogIn() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // clickDrawerRow first drains the intents the home screen started on its own, so the
        // intent it returns is the one the row click started.
        Intent register = clickDrawerRow(home, home.getString(R.string.nav_register));
        assertEquals(RegisterScreen.class.getName(), register.getComponent().getClassName());

        // Both registrations reuse the one intent the drawer started, each on a freshly built
        // RegisterScreen.
        RegisterScreen priv = Robolectric.buildActivity(RegisterScreen.class, register).setup().get();
        setText(priv, R.id.rs_etEmail, "nomsa@example.com");
        setText(priv, R.id.rs_etPassword, "nomsa123");
        priv.findViewById(R.id.rs_ibRegister).performClick();
        assertEquals(LoginScreen.class.getName(), nextScreen());

        RegisterScreen trade = Robolectric.buildActivity(RegisterScreen.class, register).setup().get();
        ((Spinner) trade.findViewById(R.id.rs_spTradeState)).setSelection(1);
        setText(trade, R.id.rs_etEmail, "info@karoospares.example");
        setText(trade, R.id.rs_etPassword, "karoo123");
        setText(trade, R.id.rs_etBusinessName, "Karoo Spares");
        setText(trade, R.id.rs_etContactPerson, "Johan");
        setText(trade, R.id.rs_etMobileNumber, "0825551234");
        setText(trade, R.id.rs_etLandLineNumber, "0215551234");
        trade.findViewById(R.id.rs_ibRegister).performClick();
        assertEquals(LoginScreen.class.getName(), nextScreen());

        // Both users are read back from the server's state: the private one is stored with package
        // Private, and the trade one with its business name and its mobile number as "cell".
        assertEquals("Private", serverUser("nomsa@example.com").get("package").getAsString());
        JsonObject trader = serverUser("info@karoospares.example");
        assertEquals("Karoo Spares", trader.get("businessName").getAsString());
        assertEquals("0825551234", trader.get("cell").getAsString());
        // Logging in as the new trade user confirms that the password it registered with works.
        AppDriver.logIn("info@karoospares.example", "karoo123");
    }

    @Test
    public void tradeRegistrationWithoutBusinessNameIsRefused() throws Exception {
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        ((Spinner) screen.findViewById(R.id.rs_spTradeState)).setSelection(1);
        setText(screen, R.id.rs_etEmail, "info@karoospares.example");
        setText(screen, R.id.rs_etPassword, "karoo123");
        setText(screen, R.id.rs_etContactPerson, "Johan");
        screen.findViewById(R.id.rs_ibRegister).performClick();

        // With trade selected and no business name, that field shows an error and the server never
        // gets the user, so serverUser returns null.
        assertNotNull(((EditText) screen.findViewById(R.id.rs_etBusinessName)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(serverUser("info@karoospares.example"));
    }

    // ------------------------------------------------------------------ J24 forgot password

    @Test
    public void forgotPasswordRecordsAResetAndClosesTheDialog() throws Exception {
        ForgotPasswordScreen screen = Robolectric.buildActivity(ForgotPasswordScreen.class).setup().get();
        setText(screen, R.id.fps_etEmail, "sipho@example.com");
        screen.findViewById(R.id.fps_btnLogin).performClick();

        String success = screen.getString(R.string.forgot_password_success);
        AppDriver.waitUntil("the success toast", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The server appends each reset request to passwordResets, so the first entry holds the
        // email this test submitted.
        assertEquals("sipho@example.com", ServerStandIn.state().getAsJsonArray("passwordResets")
                .get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void forgotPasswordRefusesAnInvalidEmail() throws Exception {
        ForgotPasswordScreen screen = Robolectric.buildActivity(ForgotPasswordScreen.class).setup().get();
        // This value fails the client's email check, so the field shows the invalid-email error
        // and passwordResets stays empty, proving no request was sent.
        setText(screen, R.id.fps_etEmail, "sipho-at-example");
        screen.findViewById(R.id.fps_btnLogin).performClick();

        assertEquals(screen.getString(R.string.err_invalid_email_field),
                ((EditText) screen.findViewById(R.id.fps_etEmail)).getError().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ServerStandIn.state().getAsJsonArray("passwordResets").size());
    }

    // ------------------------------------------------------------------ J25 change password

    @Test
    public void drawerChangePasswordSendsTheNewPasswordThenOpensUpdateProfile() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Intent change = clickDrawerRow(home, home.getString(R.string.nav_change_password));

        ChangePasswordScreen screen = Robolectric.buildActivity(ChangePasswordScreen.class, change).setup().get();
        setText(screen, R.id.cp_etOldPassword, "motors123");
        setText(screen, R.id.cp_etPassword, "newmotors456");
        screen.findViewById(R.id.cp_btnChangePassword).performClick();

        // After a successful change the app goes on to Update profile.
        assertEquals(UpdateProfileScreen.class.getName(), nextScreen());
        // the token is renewed with the stored password, now the new one
        assertEquals("newmotors456", screen.getSharedPreferences(Settings.PreferenceName, android.content.Context.MODE_PRIVATE).getString("password", ""));
        // Logging in again with the new password proves the server accepted the change.
        AppDriver.logIn("sales@vanwykmotors.example", "newmotors456");
    }

    @Test
    public void changePasswordWithAWrongOldPasswordIsRefused() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        ChangePasswordScreen screen = Robolectric.buildActivity(ChangePasswordScreen.class).setup().get();
        setText(screen, R.id.cp_etOldPassword, "guessed123");
        setText(screen, R.id.cp_etPassword, "newmotors456");
        screen.findViewById(R.id.cp_btnChangePassword).performClick();

        EditText oldPassword = screen.findViewById(R.id.cp_etOldPassword);
        // Only the server can tell the old password is wrong, so the field's error arrives
        // asynchronously; the original password still works afterwards.
        AppDriver.waitUntil("the old password's error", () -> oldPassword.getError() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(noScreenStarted());
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
    }

    @Test
    public void changePasswordWithAnEmptyFieldIsRefused() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        ChangePasswordScreen screen = Robolectric.buildActivity(ChangePasswordScreen.class).setup().get();
        setText(screen, R.id.cp_etOldPassword, "motors123");
        screen.findViewById(R.id.cp_btnChangePassword).performClick();

        // An empty new password is refused on the client: its field shows an error and no screen
        // starts.
        assertNotNull(((EditText) screen.findViewById(R.id.cp_etPassword)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(noScreenStarted());
    }

    // ------------------------------------------------------------------ J26 update profile, log out

    @Test
    public void drawerUpdateProfileShowsTheUserAndSavesAChange() throws Exception {
        AppDriver.logIn("lerato@coastalhomes.example", "homes123");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Intent update = clickDrawerRow(home, home.getString(R.string.nav_update_profile));

        UpdateProfileScreen screen = Robolectric.buildActivity(UpdateProfileScreen.class, update).setup().get();
        // The profile fields are filled from the logged-in user, including the business name.
        assertEquals("lerato@coastalhomes.example", ((EditText) screen.findViewById(R.id.ups_etEmail)).getText().toString());
        assertEquals("Coastal Homes", ((EditText) screen.findViewById(R.id.ups_etBusinessName)).getText().toString());
        setText(screen, R.id.ups_etMobileNumber, "0840001111");
        screen.findViewById(R.id.ups_btnSave).performClick();

        // The screen finishes once the save completes; after that, both the server's user and the
        // stored user JSON hold the new number.
        AppDriver.waitUntil("the profile to save", screen::isFinishing);
        assertEquals("0840001111", serverUser("lerato@coastalhomes.example").get("cell").getAsString());
        assertTrue(prefs().getString("user", "").contains("0840001111"));
    }

    @Test
    public void updateProfileRefusesAnInvalidEmail() throws Exception {
        AppDriver.logIn("lerato@coastalhomes.example", "homes123");
        UpdateProfileScreen screen = Robolectric.buildActivity(UpdateProfileScreen.class).setup().get();
        setText(screen, R.id.ups_etEmail, "lerato-at-coastalhomes");
        screen.findViewById(R.id.ups_btnSave).performClick();

        // The invalid email is refused on the client, so the screen stays open and the server
        // still has the user under the old email.
        assertEquals(screen.getString(R.string.err_invalid_email_field),
                ((EditText) screen.findViewById(R.id.ups_etEmail)).getError().toString());
        assertFalse(screen.isFinishing());
        assertNotNull(serverUser("lerato@coastalhomes.example"));
    }

    @Test
    public void drawerLogoutClearsTheSessionAndShowsLoggedOutRows() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Intent restart = clickDrawerRow(home, home.getString(R.string.nav_logout));

        // Logging out restarts HomeScreen and clears both the token and the stored user.
        assertEquals(HomeScreen.class.getName(), restart.getComponent().getClassName());
        assertEquals("", prefs().getString("token", ""));
        assertEquals("", prefs().getString("user", ""));
        // A HomeScreen built from the restart intent shows the logged-out drawer: Register is
        // listed and Logout is not, and the header's logged-out area with its login button appears
        // once it has loaded.
        HomeScreen after = Robolectric.buildActivity(HomeScreen.class, restart).setup().get();
        List<String> rows = drawerRows(after);
        assertTrue(rows.contains(after.getString(R.string.nav_register)));
        assertFalse(rows.contains(after.getString(R.string.nav_logout)));
        AppDriver.waitUntil("the header's login button", () -> after.findViewById(R.id.nh_btnLogin) != null
                && after.findViewById(R.id.nh_llLoggedOut).getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------------ helpers

    private static String nextScreen() throws Exception {
        // Returns only the class name of the next started activity, which is what the assertions
        // compare.
        return AppDriver.nextStartedActivity().getComponent().getClassName();
    }

    private static boolean noScreenStarted() {
        // Reads the application's queue of started intents; null means nothing has started since
        // the queue was last drained.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null;
    }

    /**
     * Builds the login screen from the given intent so that any extras in it take effect, then
     * fills in both fields and clicks; the result arrives later and callers check it afterwards.
     */
    private static LoginScreen logInOn(Intent intent, String email, String password) throws Exception {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, intent).setup().get();
        setText(screen, R.id.ls_etEmail, email);
        setText(screen, R.id.ls_etPassword, password);
        screen.findViewById(R.id.ls_btnLogin).performClick();
        return screen;
    }

    /**
     * The cast to TextView also covers the EditText fields, since EditText extends TextView.
     */
    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Scans the server's users for an exact email match and returns null when none matches, which
     * the refusal tests use to show that no user was created.
     */
    private static JsonObject serverUser(String email) throws Exception {
        for (JsonElement user : ServerStandIn.state().getAsJsonArray("users")) {
            if (email.equals(user.getAsJsonObject().get("email").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Reads the titles from the adapter's NavMenuItem objects rather than from rendered rows, so
     * the list does not need to be laid out.
     */
    private static List<String> drawerRows(BaseScreen screen) {
        ListView list = (ListView) screen.findViewById(R.id.base_lvNavMenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((NavMenuItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the drawer row with this title and returns the activity it starts. */
    private static Intent clickDrawerRow(BaseScreen screen, String title) throws Exception {
        // Each call removes one pending intent, so the empty loop drains the queue until it
        // returns null.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what the screen started itself
        }
        ListView list = (ListView) screen.findViewById(R.id.base_lvNavMenu);
        // indexOf gives -1 when no row has this title, and the assertion then names the missing
        // row.
        int position = drawerRows(screen).indexOf(title);
        assertTrue(title + " row", position >= 0);
        // getView builds the row view to pass along, and performItemClick fires the list's item
        // click listener with both position and id set to the row index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return AppDriver.nextStartedActivity();
    }
}
