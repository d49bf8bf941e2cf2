/*
 * Robolectric tests drive the my-adverts screen and the my-advert details screen for a logged-in
 * seeded user. Each test waits for the asynchronous lists to fill, acts on views, then checks both
 * the UI and the server's JSON state. The helpers list and titles find a tab's RecyclerView
 * through the ViewPager's fragment tag and read its adapter's titles. longPress opens the actions
 * dialog of one row, and advert reads one advert from ServerStandIn.state(), so server-side
 * effects such as a new state can be asserted. Seeded ids 108 and 109 are expected in their seeded
 * states when each test starts.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import lordeRio.adapters.LeadsMessageAdapter;
import lordeRio.adapters.MyAdvertsAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.MyAdvertsFragment;
import lordeRio.models.Advert;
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
 * J33 my adverts (tabs by state, search, paging), J34 the actions of a long-pressed advert and
 * J36 my advert details with its leads, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAdvertsJobsTest {

    /**
     * The rule from ServerStandIn.perTest() wraps every test method; the tests below rely on the
     * seeded adverts and their states as the rule provides them.
     */
    @Rule
    public final TestRule server = ServerStandIn.perTest();

    private static final String COUCH = "Three-seater couch, grey fabric";      // thandi's 108, Active
    private static final String PHONE = "Samsung Galaxy S21, 128GB";            // thandi's 109, Inactive

    @Test
    public void myAdvertsShowsOwnAdvertsPerStateAndFiltersBySearch() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        // Counted before the screen is built so that the ProgressDialog check further down looks
        // only at dialogs shown after this point, through skip(dialogs).
        int dialogs = ShadowDialog.getShownDialogs().size();
        MyAdvertsScreen screen = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();

        List<String> active = Arrays.asList("2019 Toyota Corolla 1.8 Prestige", "Volkswagen Polo 1.0 TSI Comfortline",
                "Isuzu FTR 850 rigid truck", "Ford Ranger 2.2 TDCi XLS double cab", "Caterpillar 320D excavator");
        // Tab 0 holds the active adverts (5 here) and tab 1 the inactive ones (1). titles returns
        // an empty list until a page is built, so the condition stays false instead of throwing
        // while the pager is still creating its pages.
        AppDriver.waitUntil("both tabs", () -> titles(screen, 0).size() == 5 && titles(screen, 1).size() == 1);
        // Compared as sets because the test does not fix the order in which the server returns the
        // rows.
        assertEquals(new HashSet<>(active), new HashSet<>(titles(screen, 0)));
        MyAdvertsAdapter rows = (MyAdvertsAdapter) list(screen, 0).getAdapter();
        // Builds the thumbnail URL through the adapter from the first row's first photo, the same
        // way the row builds the picture it loads.
        String thumb = rows.getThumbUrl(rows.getAdvertItem(0).getPhotos(true).get(0));   // the row's picture
        // Opens a real HTTP connection to that URL, with the URL itself as the failure message; a
        // 200 reply shows the server serves the picture the row points at.
        assertEquals(thumb, 200, ((java.net.HttpURLConnection) new java.net.URL(thumb).openConnection()).getResponseCode());
        assertEquals(Arrays.asList("Honda Africa Twin adventure bike"), titles(screen, 1));
        // Only dialogs shown after the count taken above are searched, so a ProgressDialog from an
        // earlier step cannot satisfy this check.
        assertTrue(ShadowDialog.getShownDialogs().stream().skip(dialogs).anyMatch(dialog -> dialog instanceof ProgressDialog));

        // The search field keeps the resource id hs_tvEditMobileNo as it stands; onEditorAction
        // with IME_ACTION_SEARCH acts like the keyboard's search key.
        TextView search = screen.findViewById(R.id.hs_tvEditMobileNo);
        search.setText("Corolla");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // After the search, the active tab must hold exactly one row, the first title of the
        // active list.
        AppDriver.waitUntil("the filtered tab", () -> titles(screen, 0).equals(Arrays.asList(active.get(0))));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
        // The user starts with 3 active adverts; 22 more are posted below, for 25 in all.
        AppDriver.logIn("sipho@example.com", "sipho123");   // 3 active adverts, 22 more made here
        // The token that login stored in the app's shared preferences; it is sent with each post
        // so the new adverts belong to this user.
        String token = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE).getString("token", "");
        for (int i = 1; i <= 22; i++) {
            // Each of the 22 posts creates one active advert with a distinct title, numbered 1 to
            // 22.
            ServerStandIn.send("POST", "/service/generaladvert", token,
                    "{\"title\":\"Garden chair " + i + "\",\"description\":\"Chair\",\"price\":100,\"categoryId\":\"1\"}");
        }
        MyAdvertsScreen screen = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();
        // The first load stops at 20 rows, so 5 of the 25 adverts are left for the next page.
        AppDriver.waitUntil("the first page", () -> titles(screen, 0).size() == 20);

        // Position 19 is the last row of the first 20, the point where reaching the end triggers
        // the next page.
        list(screen, 0).scrollToPosition(19);
        // Waits for at least 25 rather than exactly 25, so a page loaded twice still ends the wait
        // and is then caught by the two checks below.
        AppDriver.waitUntil("the second page", () -> titles(screen, 0).size() >= 25);

        // 25 distinct titles and 25 rows together mean 20 + 5 rows with none repeated; loading the
        // second page twice would give 30 rows but still only 25 distinct titles.
        assertEquals(25, new HashSet<>(titles(screen, 0)).size());
        assertEquals(25, titles(screen, 0).size());
    }

    // J33: a row bound again to an advert of another state (in a list of every state, which
    // MyAdvertsFragment offers) shows only that state, and its gradient stays 40% of its image
    @Test
    public void aRowBoundAgainShowsOnlyItsAdvertsStateAndKeepsItsGradient() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        MyAdvertsScreen screen = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();
        // A fragment for the state "ALL" is built directly, since neither pager tab shows every
        // state at once.
        MyAdvertsFragment every = MyAdvertsFragment.newInstance("ALL", screen.getCurrentUserId());
        // Added over android.R.id.content with commitNow, so its view exists as soon as this line
        // returns.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, every).commitNow();
        RecyclerView list = every.getView().findViewById(R.id.ma_rvSearchResults);
        MyAdvertsAdapter rows = (MyAdvertsAdapter) list.getAdapter();
        // 6 is the user's 5 active adverts plus 1 inactive one.
        AppDriver.waitUntil("every state", () -> rows.getItemCount() == 6);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            states.add(rows.getAdvertItem(i).getState());
        }

        // The holder is created by hand and bound twice in a row, as happens when a recycled row
        // is reused for another advert.
        RecyclerView.ViewHolder row = rows.onCreateViewHolder(list, 0);
        rows.onBindViewHolder(row, states.indexOf("Active"));
        // The second bind, to the Inactive advert, must hide the Active label that the first bind
        // showed.
        rows.onBindViewHolder(row, states.indexOf("Inactive"));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.lds_tvActiveStatus).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.lds_tvDeactivatesStatus).getVisibility());
        // The int cast truncates; for example, an image height of 255 expects a gradient of (int)
        // 102.0 = 102, and a height of 250 expects 100.
        assertEquals((int) (row.itemView.findViewById(R.id.rmai_ivImage).getLayoutParams().height * 0.4),
                row.itemView.findViewById(R.id.rmai_vGradient).getLayoutParams().height);
    }

    @Test
    public void aListErrorComingAfterTheUserLeftIsNotShown() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        org.robolectric.android.controller.ActivityController<MyAdvertsScreen> screen =
                Robolectric.buildActivity(MyAdvertsScreen.class).setup();
        AppDriver.waitUntil("the active tab", () -> titles(screen.get(), 0).size() == 5);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; position 0
        // is the active tab.
        lordeRio.fragments.MyAdvertsFragment page = (lordeRio.fragments.MyAdvertsFragment) screen.get()
                .getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hs_vpPager + ":0");

        // The activity is taken through pause, stop and destroy before the error call arrives.
        screen.pause().stop().destroy();
        // There is no assertion; the test passes as long as showAdvertsListError throws nothing
        // once its screen is gone.
        page.showAdvertsListError();   // as the search callback does on an error reply or failure
    }

    @Test
    public void longPressOpensOnlyTheActionsAndDeactivateMovesTheAdvertToInactive() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAdvertsScreen screen = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();
        AppDriver.waitUntil("the active tab", () -> titles(screen, 0).contains(COUCH));

        // The first row of the active tab; the returned view is the actions dialog's content.
        View actions = longPress(screen, 0, 0);
        // An advert that is already active offers no Activate action.
        assertEquals(View.GONE, actions.findViewById(R.id.aadf_tvActivateAction).getVisibility());
        actions.findViewById(R.id.aadf_tvDeactivateAction).performClick();

        // Both titles must be present: the couch that was just moved joins the phone that was
        // already inactive.
        AppDriver.waitUntil("the inactive tab", () -> titles(screen, 1).contains(COUCH) && titles(screen, 1).contains(PHONE));
        assertEquals("Advert successfully deactivated", ShadowToast.getTextOfLatestToast());
        // The server's state confirms that the deactivation reached the server and did not only
        // change the list.
        assertEquals("Inactive", advert("108").get("state").getAsString());
    }

    @Test
    public void inactiveAdvertOffersActivateAndDeleteRemovesIt() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAdvertsScreen screen = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();
        AppDriver.waitUntil("the inactive tab", () -> titles(screen, 1).contains(PHONE));

        // Tab 1 is the inactive tab; longPress switches the pager to it before looking for the
        // row.
        View actions = longPress(screen, 1, 0);
        assertEquals(View.VISIBLE, actions.findViewById(R.id.aadf_tvActivateAction).getVisibility());
        assertEquals(View.GONE, actions.findViewById(R.id.aadf_tvDeactivateAction).getVisibility());
        actions.findViewById(R.id.aadf_tvDeleteAction).performClick();

        AppDriver.waitUntil("the delete", () -> "Advert successfully deleted".equals(ShadowToast.getTextOfLatestToast()));
        // A deleted advert stays in the server's adverts array with the state "Deleted"; otherwise
        // advert() would throw its AssertionError here.
        assertEquals("Deleted", advert("109").get("state").getAsString());
        // Waiting for the active tab to show its content again gives the tabs time to reload after
        // the delete before the inactive tab is checked.
        AppDriver.waitUntil("the tabs to reload", () -> titles(screen, 0).contains(COUCH));
        assertFalse(titles(screen, 1).contains(PHONE));
    }

    @Test
    public void repeatMovesTheAdvertUp() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAdvertsScreen screen = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();
        AppDriver.waitUntil("the active tab", () -> titles(screen, 0).contains(COUCH));

        longPress(screen, 0, 0).findViewById(R.id.aadf_tvRepeatAction).performClick();

        AppDriver.waitUntil("the repeat", () -> "Advert successfully repeated".equals(ShadowToast.getTextOfLatestToast()));
        // The first entry the server recorded under "repeats"; its advertId is compared as a
        // string.
        JsonObject repeat = ServerStandIn.state().getAsJsonArray("repeats").get(0).getAsJsonObject();
        assertEquals("108", repeat.get("advertId").getAsString());
    }

    @Test
    public void myAdvertDetailsListsItsLeadsAndSwitchesItsState() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        // The details screen is opened with advert 108's server JSON converted to an Advert, so
        // the title shown must match the seeded one.
        MyAdvertDetailsScreen screen = openDetails("108");
        assertEquals(COUCH, ((TextView) screen.findViewById(R.id.mads_tvAdTittle)).getText().toString());

        RecyclerView leads = screen.findViewById(R.id.mads_rvRecycleView);
        // Advert 108 has two leads in the seeded data.
        AppDriver.waitUntil("the advert's leads", () -> leads.getAdapter().getItemCount() == 2);
        LeadsMessageAdapter adapter = (LeadsMessageAdapter) leads.getAdapter();
        // The two sender names are compared as a set because the test does not fix the order of
        // the leads.
        assertEquals(new HashSet<>(Arrays.asList("Johan Botha", "Zanele")),
                new HashSet<>(Arrays.asList(adapter.getLeadItem(0).getSenderName(), adapter.getLeadItem(1).getSenderName())));
        // RecyclerView lays out its rows after the adapter fills, and the holder is null until
        // then.
        AppDriver.waitUntil("the rows", () -> leads.findViewHolderForAdapterPosition(0) != null);
        leads.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rmlmi_llContainer).performClick();
        // The latest dialog is the one the row click just opened for lead 0.
        Dialog lead = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(lead.getWindow().getDecorView()).contains(adapter.getLeadItem(0).getSenderName()));
        lead.dismiss();

        // Tapping the active button switches the advert's state; the inactive button becoming
        // visible marks the end of that round trip.
        screen.findViewById(R.id.mads_fabActiveAdvert).performClick();
        AppDriver.waitUntil("the inactive controls", () -> screen.findViewById(R.id.mads_fabInactiveAdvert).getVisibility() == View.VISIBLE);
        assertEquals("Inactive", advert("108").get("state").getAsString());
    }

    @Test
    public void myAdvertDetailsShowsLeadsThatCameAfterAnEmptyLoad() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAdvertDetailsScreen screen = openDetails("109");
        // Advert 109 starts with no leads, so the empty view is shown in place of the list.
        AppDriver.waitUntil("the empty view", () -> screen.findViewById(R.id.alel_llLinearLayout).getVisibility() == View.VISIBLE);

        // Sent with a null token, so the lead arrives as it would from a visitor who is not logged
        // in.
        ServerStandIn.send("POST", "/service/lead/email", null,
                "{\"advertId\":\"109\",\"name\":\"Lindiwe\",\"email\":\"lindiwe@example.com\",\"message\":\"Still for sale?\"}");
        // onRefresh is called directly to reload the leads, as a pull-to-refresh would.
        screen.onRefresh();
        RecyclerView leads = screen.findViewById(R.id.mads_rvRecycleView);
        AppDriver.waitUntil("the new lead", () -> leads.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, leads.getVisibility());
        // Once a lead exists, the list is shown and the empty view hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.alel_llLinearLayout).getVisibility());
    }

    @Test
    public void deleteOnMyAdvertDetailsAsksFirstThenDeletesAndCloses() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyAdvertDetailsScreen screen = openDetails("108");

        screen.findViewById(R.id.mads_ibDeleteAd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition is true at once; the checks below then show that the negative button left
        // the advert Active and the screen open.
        AppDriver.waitUntil("nothing", () -> true);
        assertEquals("Active", advert("108").get("state").getAsString());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.mads_ibDeleteAd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // screen::isFinishing serves as the condition: the screen finishes itself after a
        // confirmed delete.
        AppDriver.waitUntil("the screen to close", screen::isFinishing);
        assertEquals("Advert successfully deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", advert("108").get("state").getAsString());
    }

    @Test
    public void myAdvertDetailsWithoutAnAdvertSaysSoAndCloses() throws Exception {
        // A bare Intent carries no "advert" extra, which is the case under test.
        MyAdvertDetailsScreen screen = Robolectric.buildActivity(MyAdvertDetailsScreen.class, new Intent()).setup().get();
        AppDriver.waitUntil("the message", () -> ShadowToast.getTextOfLatestToast() != null);

        // The expected text is read from the string resource, so the check follows the app's own
        // wording.
        assertEquals(screen.getString(R.string.ad_details_failed_to_open), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts MyAdvertDetailsScreen as Android would, with the server's advert as extra "advert". */
    private static MyAdvertDetailsScreen openDetails(String id) throws Exception {
        // The explicit component means Robolectric builds the same intent that starting this
        // screen from the app would produce.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAdvertDetailsScreen.class);
        // Gson maps the server's JSON fields onto Advert, so the extra carries the same values the
        // server holds for that advert.
        intent.putExtra("advert", new Gson().fromJson(advert(id), Advert.class));
        return Robolectric.buildActivity(MyAdvertDetailsScreen.class, intent).setup().get();
    }

    /**
     * A linear search by id over the server's adverts array; ids are compared as strings.
     */
    private static JsonObject advert(String id) throws Exception {
        for (JsonElement e : ServerStandIn.state().getAsJsonArray("adverts")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // An unknown id fails the test with a message naming that id instead of returning null.
        throw new AssertionError("no advert " + id);
    }

    /** The list of the tab at position, or null before its page is built. */
    private static RecyclerView list(MyAdvertsScreen screen, int tab) {
        // Pages are found by the tag FragmentPagerAdapter gives them, "android:switcher:<pager
        // id>:<tab>".
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hs_vpPager + ":" + tab);
        // Null both while the fragment is missing and while its view has not yet been created.
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.ma_rvSearchResults);
    }

    /**
     * Returns an empty list while the tab's list is null, so the polling conditions above simply
     * stay false.
     */
    private static List<String> titles(MyAdvertsScreen screen, int tab) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(screen, tab);
        if (list != null) {
            MyAdvertsAdapter adapter = (MyAdvertsAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                titles.add(adapter.getAdvertItem(i).getTitle());
            }
        }
        return titles;
    }

    /** Long-presses a row of a tab, as a finger would, and returns the actions dialog's view. */
    private static View longPress(MyAdvertsScreen screen, int tab, int row) throws Exception {
        // Tab 0 is already showing when the screen opens, so only later tabs need the pager moved.
        if (tab > 0) {
            ((android.support.v4.view.ViewPager) screen.findViewById(R.id.hs_vpPager)).setCurrentItem(tab);
        }
        // The row's holder is null until the list has laid it out.
        AppDriver.waitUntil("the row", () -> list(screen, tab).findViewHolderForAdapterPosition(row) != null);
        View container = list(screen, tab).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rmai_llAdContainer);
        // performLongClick returns true only when a listener handled the press, so this also
        // proves the row reacts to a long press.
        assertTrue(container.performLongClick());
        // The actions dialog is a DialogFragment shown under the tag "advert_edit_dialog", and it
        // appears after the fragment transaction runs.
        AppDriver.waitUntil("the actions dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("advert_edit_dialog") != null);
        // Returns the dialog fragment's content view, where the action buttons are looked up.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("advert_edit_dialog")).getView();
    }
}
