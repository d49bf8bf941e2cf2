/*
 * Exercises the alert screens under Robolectric: the list of a user's alerts, the add form and the
 * success screen, against a fresh ServerStandIn state per test. Shared helpers carry each flow:
 * openList waits until two rows are laid out, addAlertThroughTheForm fills and saves the form and
 * returns the intent the app starts next, and select picks a spinner item by its shown text and
 * then idles the main looper so dependent spinners refill. Results are checked against the
 * server's JSON, where alerts keeps one user's entries. Touch mode is set before any screen is
 * built, and typingIn copies the focus the framework chose into the shadow activity.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.MyAlertsAdapter;
import lordeRio.application.R;
import lordeRio.models.SearchCriteria;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * J39 my alerts list, J40 add an alert, J41 alert success.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobsTest {

    /**
     * Every test gets fresh server state, so an alert added or deleted in one test is never seen
     * by another.
     */
    @Rule
    public final TestRule server = ServerStandIn.perTest();

    @Before
    public void setUp() throws Exception {
        // A device the user taps is in touch mode, where the framework's initial focus follows the target SDK
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Loaded after touch mode is set and before any screen is built, so the form's spinners
        // and the list have the same reference data in every test.
        AppDriver.loadReferenceData();
    }

    @Test
    public void myAlertsListsTheUsersAlertsAndATapSearchesForOne() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        // openList only returns once two rows are laid out, which the logged-in user's two seeded
        // alerts provide.
        MyAlertsListScreen screen = openList();

        List<String> texts = AppDriver.visibleTexts(list(screen));
        // The description column shows the category, then any keyword in double quotes, e.g.
        // Household, "couch".
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                "Cars in Gauteng", "Cars, Gauteng", "Active", "couch", "Household, \"couch\"", "Inactive")));

        // Row 1 is the "couch" alert; a tap starts SearchScreen with its criteria in the
        // "search_criteria" extra.
        list(screen).getChildAt(1).performClick();
        Intent search = AppDriver.nextStartedActivity();
        assertEquals(SearchScreen.class.getName(), search.getComponent().getClassName());
        SearchCriteria criteria = (SearchCriteria) search.getSerializableExtra("search_criteria");
        assertEquals("couch", criteria.getKeyword());
        // The category id travels as the string "20".
        assertEquals("20", criteria.getCategoryID());
    }

    // J39: a row bound again to an alert without a description shows none, not the last one's
    @Test
    public void aRowBoundAgainToAnAlertWithoutADescriptionShowsNone() throws Exception {
        // startWithSeed edits the seed before the server starts, adding a third alert for user 1
        // with an empty keyword and an empty description.
        ServerStandIn.startWithSeed(seed -> seed.getAsJsonArray("alerts").add(new JsonParser().parse("{\"id\":4,\"userId\":\"1\",\"email\":\"thandi@example.com\","
                + "\"name\":\"Anything new\",\"keyword\":\"\",\"categoryId\":\"20\",\"description\":\"\",\"isActive\":1,"
                + "\"subscriptions\":{\"categoryId\":\"20\"},\"dateCreated\":\"2025-04-20T08:00:00\"}")));
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAlertsListScreen screen = Robolectric.buildActivity(MyAlertsListScreen.class).setup().get();
        // Three items means the added alert was loaded with the two seeded ones.
        AppDriver.waitUntil("three alerts", () -> list(screen).getAdapter().getItemCount() == 3);
        MyAlertsAdapter adapter = (MyAlertsAdapter) list(screen).getAdapter();
        // Positions are looked up by name, so the test does not depend on the order the server
        // returns.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getAlertItem(i).getName());
        }

        // One holder is created and bound twice, as recycling does: first to an alert with a
        // description, then to one with none, whose description must come out empty.
        MyAlertsAdapter.MyAlertsViewHolder row = adapter.onCreateViewHolder(list(screen), 0);
        adapter.onBindViewHolder(row, names.indexOf("Cars in Gauteng"));
        adapter.onBindViewHolder(row, names.indexOf("Anything new"));
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.cvma_tvDescription)).getText().toString());
    }

    @Test
    public void longPressAndDeleteRemovesTheAlertOnTheServerAndReloads() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        final MyAlertsListScreen screen = openList();

        // A long press on the first row opens a confirm dialog; its positive button deletes that
        // alert.
        list(screen).getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The list reloads from the server after the delete, so one remaining item shows the
        // request completed.
        AppDriver.waitUntil("the list to reload", () -> list(screen).getAdapter().getItemCount() == 1);
        assertEquals("couch", alerts("1").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void withoutAlertsTheEmptyViewOffersAddAndTheFabOpensTheForm() throws Exception {
        // This user has no alerts, so the list shows its empty view.
        AppDriver.logIn("sipho@example.com", "sipho123");
        final MyAlertsListScreen screen = Robolectric.buildActivity(MyAlertsListScreen.class).setup().get();
        AppDriver.waitUntil("the empty view", () ->
                screen.findViewById(R.id.mael_nsvNestedScrollView).getVisibility() == View.VISIBLE);

        // The empty view's add and view buttons and the floating add button each start a screen,
        // checked one after another.
        screen.findViewById(R.id.maef_ibAdd).performClick();
        assertEquals(MyAlertsAddScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.maef_ibView).performClick();
        assertEquals(MyAlertsListScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.mals_fabAddAlert).performClick();
        assertEquals(MyAlertsAddScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlertAddedFromTheEmptyViewShowsInTheListOnReturn() throws Exception {
        AppDriver.logIn("sipho@example.com", "sipho123");
        // The controller is kept so the list can be paused and resumed around adding an alert.
        ActivityController<MyAlertsListScreen> controller = Robolectric.buildActivity(MyAlertsListScreen.class).setup();
        MyAlertsListScreen screen = controller.get();
        AppDriver.waitUntil("the empty view", () ->
                screen.findViewById(R.id.mael_nsvNestedScrollView).getVisibility() == View.VISIBLE);

        // Pausing, adding through the form and resuming mirrors leaving the list and coming back;
        // the resume must reload and swap the empty view for the list.
        controller.pause();
        addAlertThroughTheForm();
        controller.resume();
        AppDriver.waitUntil("the new alert", () -> list(screen).getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list(screen).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mael_nsvNestedScrollView).getVisibility());
    }

    @Test
    public void aFailedPullToRefreshStopsTheSpinner() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAlertsListScreen screen = openList();
        // The server is stopped after the first load, so the refresh request fails.
        ServerStandIn.stop();

        SwipeRefreshLayout refresh = screen.findViewById(R.id.mals_srlSwipeRefreshLayout);
        refresh.setRefreshing(true);   // as the pull does
        // onRefresh is called directly, as the SwipeRefreshLayout listener would; the spinner must
        // stop on failure too, not only on success.
        screen.onRefresh();
        AppDriver.waitUntil("the spinner to stop", () -> !refresh.isRefreshing());
    }

    @Test
    public void loggedOutItAsksToLogInAndReturnsToTheAlertsAfter() throws Exception {
        // It finishes in onCreate, so Android runs none of its later lifecycle steps.
        Robolectric.buildActivity(MyAlertsListScreen.class).create();
        // A logged-out user is sent to LoginScreen.
        Intent login = AppDriver.nextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());

        // The login screen is built from the intent the list started, so it gets whatever extras
        // tell it where to return.
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.ls_etEmail)).setText("thandi@example.com");
        ((EditText) screen.findViewById(R.id.ls_etPassword)).setText("secret123");
        screen.findViewById(R.id.ls_btnLogin).performClick();

        // After a successful login the app starts the alerts list again.
        assertEquals(MyAlertsListScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addAnAlertSavesItsValuesOnTheServerAndOpensSuccess() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");

        // Saving with a category, sub-category, three location levels and a price range fills
        // every subscription key checked below.
        Intent success = addAlertThroughTheForm();

        assertEquals(MyAlertsSuccessScreen.class.getName(), success.getComponent().getClassName());
        // Only user 1's alerts are kept, and the newest is last.
        JsonArray alerts = alerts("1");
        JsonObject alert = alerts.get(alerts.size() - 1).getAsJsonObject();
        assertEquals("Flat near the sea", alert.get("name").getAsString());
        assertEquals("flat", alert.get("keyword").getAsString());
        JsonObject subscriptions = alert.getAsJsonObject("subscriptions");
        // Location keys carry dotted names, and the two prices are joined into one
        // "range(1000,9000)" value.
        assertEquals("121", subscriptions.get("subCategoryId").getAsString());
        assertEquals("Western Cape", subscriptions.get("locations.region").getAsString());
        assertEquals("Cape Town", subscriptions.get("locations.city").getAsString());
        assertEquals("Sea Point", subscriptions.get("locations.suburb").getAsString());
        assertEquals("range(1000,9000)", subscriptions.get("price").getAsString());
    }

    @Test
    public void theFormRefusesMissingFieldsAndAPriceOverItsLimit() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        // No typingIn here, so the form does not depend on which field the framework focused.
        MyAlertsAddScreen form = Robolectric.buildActivity(MyAlertsAddScreen.class).setup().get();
        // no view holds the focus that the error scroll clears
        shadowOf(form).setCurrentFocus(null);

        form.findViewById(R.id.maas_ibAlertsSave).performClick();
        // The main looper is idled so errors posted after validation are in place before they are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.err_required_field), error(form, R.id.maas_tilName));
        assertEquals(form.getString(R.string.err_required_field), error(form, R.id.maas_tilKeyword));
        // The category error is shown as the text of the spinner's selected row.
        assertEquals(form.getString(R.string.err_select_category),
                ((android.widget.TextView) ((Spinner) form.findViewById(R.id.maas_spCategory)).getSelectedView()).getText().toString());

        fill(form, R.id.maas_etName, "Cars");
        fill(form, R.id.maas_etKeyword, "corolla");
        select(form, R.id.maas_spCategory, "Cars");
        // 100000001 is over the form's price limit, while the other fields are now valid, so only
        // the max price error remains.
        fill(form, R.id.maas_etMaxPrice, "100000001");
        form.findViewById(R.id.maas_ibAlertsSave).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.err_alert_max_price), error(form, R.id.maas_tilMaxPrice));
        assertNull(error(form, R.id.maas_tilName));

        // The form stays open and user 1 still has only the two seeded alerts, so nothing was
        // saved.
        assertFalse(form.isFinishing());
        assertEquals(2, alerts("1").size());
    }

    @Test
    public void aGuestGivesAValidEmailForTheAlert() throws Exception {
        // No one is logged in, so the form asks for an email for the alert.
        MyAlertsAddScreen form = Robolectric.buildActivity(MyAlertsAddScreen.class).setup().get();
        typingIn(form);
        fill(form, R.id.maas_etName, "Bikes");
        fill(form, R.id.maas_etKeyword, "honda");
        select(form, R.id.maas_spCategory, "Bikes");
        // "guest@example" has no dot after the "@" and is refused.
        fill(form, R.id.maas_etEmail, "guest@example");

        form.findViewById(R.id.maas_ibAlertsSave).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.err_invalid_email_field), error(form, R.id.maas_tilEmail));

        fill(form, R.id.maas_etEmail, "guest@example.com");
        form.findViewById(R.id.maas_ibAlertsSave).performClick();
        assertEquals(MyAlertsSuccessScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        // The guest's alert has no user id to filter on, so the last entry of all alerts is read.
        JsonArray all = ServerStandIn.state().getAsJsonArray("alerts");
        assertEquals("guest@example.com", all.get(all.size() - 1).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void successDismissShowsTheNewAlertAndFeedbackOpensItsOptions() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        // The success screen is built from the intent the form started, so it gets the saved
        // alert's extras.
        MyAlertsSuccessScreen success = Robolectric.buildActivity(MyAlertsSuccessScreen.class, addAlertThroughTheForm()).setup().get();

        success.findViewById(R.id.maass_bFeedback).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The feedback button adds a dialog fragment under "feedback_options_dialog_dialog".
        assertNotNull(success.getSupportFragmentManager().findFragmentByTag("feedback_options_dialog_dialog"));

        success.findViewById(R.id.maass_ibDismiss).performClick();
        Intent back = AppDriver.nextStartedActivity();
        assertEquals(MyAlertsListScreen.class.getName(), back.getComponent().getClassName());
        MyAlertsListScreen screen = Robolectric.buildActivity(MyAlertsListScreen.class, back).setup().get();
        // Three alerts means the new one joined the two seeded ones after returning to the list.
        AppDriver.waitUntil("three alerts", () -> list(screen).getAdapter().getItemCount() == 3);
        assertTrue(AppDriver.visibleTexts(list(screen)).contains("Flat near the sea"));
    }

    // ---------------------------------------------------------------- helpers

    private static MyAlertsListScreen openList() throws Exception {
        // Counts laid-out child views rather than adapter items, so the rows are on screen before
        // a test clicks them.
        final MyAlertsListScreen screen = Robolectric.buildActivity(MyAlertsListScreen.class).setup().get();
        AppDriver.waitUntil("the alerts", () -> list(screen).getChildCount() == 2);
        return screen;
    }

    private static RecyclerView list(MyAlertsListScreen screen) {
        // All list tests read the RecyclerView through this one lookup.
        return (RecyclerView) screen.findViewById(R.id.mals_rvRecycleView);
    }

    /** Fills the form as thandi would and saves; returns what the app opens next. */
    private static Intent addAlertThroughTheForm() throws Exception {
        // Spinners are filled in dependency order, category before sub-category and province
        // before city before suburb, because each select lets the next spinner's items load.
        MyAlertsAddScreen form = Robolectric.buildActivity(MyAlertsAddScreen.class).setup().get();
        typingIn(form);
        fill(form, R.id.maas_etName, "Flat near the sea");
        fill(form, R.id.maas_etKeyword, "flat");
        select(form, R.id.maas_spCategory, "Property");
        select(form, R.id.maas_spSubCategory, "Residential Properties");
        select(form, R.id.maas_spProvince, "Western Cape");
        select(form, R.id.maas_spCity, "Cape Town");
        select(form, R.id.maas_spSuburb, "Sea Point");
        fill(form, R.id.maas_etMinPrice, "1000");
        fill(form, R.id.maas_etMaxPrice, "9000");
        form.findViewById(R.id.maas_ibAlertsSave).performClick();
        return AppDriver.nextStartedActivity();
    }

    private static JsonArray alerts(String userId) throws Exception {
        // Entries without a "userId", such as a guest's alert, are skipped; ids are compared as
        // strings.
        JsonArray mine = new JsonArray();
        for (com.google.gson.JsonElement a : ServerStandIn.state().getAsJsonArray("alerts")) {
            if (a.getAsJsonObject().has("userId") && userId.equals(a.getAsJsonObject().get("userId").getAsString())) {
                mine.add(a);
            }
        }
        return mine;
    }

    /** Plays the device's part: getCurrentFocus() answers the view the framework itself focused. */
    private static void typingIn(MyAlertsAddScreen form) {
        // Uses the framework's own focused view, so the form acts as it does on a device when the
        // user starts typing.
        shadowOf(form).setCurrentFocus(form.getWindow().getDecorView().findFocus());
    }

    private static void fill(MyAlertsAddScreen form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static CharSequence errorOrNull(MyAlertsAddScreen form, int id) {
        // Returns the TextInputLayout's error, null when the field has none.
        return ((TextInputLayout) form.findViewById(id)).getError();
    }

    private static String error(MyAlertsAddScreen form, int id) {
        // A missing error stays null rather than becoming "null", so assertNull works on it.
        CharSequence error = errorOrNull(form, id);
        return error == null ? null : error.toString();
    }

    /** Picks the item shown as name, as a tap in the drop-down would, and lets the cascade run. */
    private static void select(MyAlertsAddScreen form, int id, String name) {
        // Matches an item's toString exactly against the shown name.
        Spinner spinner = (Spinner) form.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                // Idling runs the selection callbacks, which refill any dependent spinner before
                // the next select.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the missing name, so a changed list of reference data shows at once.
        throw new AssertionError("no " + name + " in the spinner");
    }
}
