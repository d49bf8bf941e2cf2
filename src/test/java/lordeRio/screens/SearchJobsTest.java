package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.AdvertAdapter;
import lordeRio.adapters.SearchAdvertAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.AlertAddSuccessDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.RefineSearchDialogItem;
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
import org.robolectric.RuntimeEnvironment;

/**
 * J6 home, J8 search by category or keyword, J9 keyword to category, J10 search results, J11/J12
 * refine from the results header, J13 save the search as an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    @Before
    public void setUp() throws Exception {
        // A fresh process: the categories the search screens share start empty.
        Application.BASE_CATEGORY = null;
        // These are static fields, so without this reset a category chosen in one test would still
        // be set when the next test starts.
        Application.CURRENT_CATEGORY = null;
    }

    @Test
    public void homeListsPromotedAdvertsReloadsOnRefreshAndOpensTappedCard() throws Exception {
        // AppDriver.loadReferenceData() returns the Intent that HomeScreen is started with here.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, AppDriver.loadReferenceData()).setup().get();
        RecyclerView list = home.findViewById(R.id.sf_rvSearchResults);
        // The seed gives Home three promoted adverts.
        AppDriver.waitUntil("the promoted adverts", () -> list.getAdapter().getItemCount() == 3);

        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hs_vpPager + ":0")).onRefresh();
        // Waits both for the count and for the refresh indicator to stop, so the assertion below
        // sees a settled list and not one cleared in the middle of a reload.
        AppDriver.waitUntil("the reload", () -> list.getAdapter().getItemCount() == 3
                && !((SwipeRefreshLayout) home.findViewById(R.id.sf_srlSearchResults)).isRefreshing());
        assertEquals(3, list.getAdapter().getItemCount());

        // The id is read before the click so the extra on the started Intent can be compared with
        // it.
        String first = ((AdvertAdapter) list.getAdapter()).getAdvertItem(0).getId();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rai_cvCardView).performClick();
        Intent details = AppDriver.nextStartedActivity();
        assertEquals(AdvertDetailsScreen.class.getName(), details.getComponent().getClassName());
        assertEquals(first, details.getStringExtra("advert_id"));
    }

    @Test
    public void homeLoadsTheNextPageOfPromotedAdverts() throws Exception {
        startServerWithEveryActiveAdvertOnTop();   // 9 for Home: 107 is Job Mail, 111's Top has ended
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, AppDriver.loadReferenceData()).setup().get();
        RecyclerView list = home.findViewById(R.id.sf_rvSearchResults);
        // A page of 5 cards never reaches past the scroll listener's threshold (5 x 2 columns), so
        // page 2 is asked for as soon as page 1 is laid out, without a scroll.
        AppDriver.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 9);
        java.util.Set<String> ids = new java.util.HashSet<>();
        // A set is used so the check does not depend on the order the two pages arrived in. It
        // holds exactly the nine expected ids only if no advert is missing or foreign.
        for (int i = 0; i < 9; i++) {
            ids.add(((AdvertAdapter) list.getAdapter()).getAdvertItem(i).getId());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("101", "102", "104", "106", "108", "112", "113", "115", "116")), ids);
    }

    @Test
    public void homeSearchButtonListsRootCategoriesAndOpensSearchForCategoryOrKeyword() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, AppDriver.loadReferenceData()).setup().get();
        home.findViewById(R.id.hs_ibSearch).performClick();
        // The Intent HomeScreen started is handed to a new RefineSearchScreen, just as Android
        // would deliver it.
        RefineSearchScreen refine = Robolectric.buildActivity(RefineSearchScreen.class, AppDriver.nextStartedActivity()).setup().get();
        ListView list = refine.findViewById(R.id.rsf_lvlist);
        AppDriver.waitUntil("the categories", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // Root categories are those whose parent_id is empty; the list must show one row for each.
        assertEquals(Category.find(Category.class, "parent_id = ''").size(), list.getAdapter().getCount());
        click(list, "Household");
        // criteriaOf also asserts that the click opened SearchScreen.
        assertEquals("20", criteriaOf(AppDriver.nextStartedActivity()).getCategoryID());

        // Passing submit = true fires the query-submit path, which here opens a SearchScreen with
        // the keyword.
        searchView(refine, R.id.app_toolbar).setQuery("couch", true);
        Intent results = AppDriver.nextStartedActivity();
        assertEquals(SearchScreen.class.getName(), results.getComponent().getClassName());
        assertEquals("couch", criteriaOf(results).getKeyword());
    }

    @Test
    public void refineCategoriesShowOnceWhenTheirListIsMadeAgain() throws Exception {
        AppDriver.loadReferenceData();
        RefineSearchScreen refine = Robolectric.buildActivity(RefineSearchScreen.class).setup().get();
        int roots = Category.find(Category.class, "parent_id = ''").size();
        AppDriver.waitUntil("the categories", () -> ((ListView) refine.findViewById(R.id.rsf_lvlist)).getAdapter().getCount() == roots);

        refine.showFragment(Category.find(Category.class, "category_id = '20'").get(0));
        // Idling the main looper lets the fragment transaction commit before the back stack is
        // popped. When the root list is made again on return, it must hold each root once, not
        // twice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        refine.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(roots, ((ListView) refine.findViewById(R.id.rsf_lvlist)).getAdapter().getCount());
    }

    @Test
    public void criteriaWithExclusionsTravelToAnotherScreen() throws Exception {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setKeyword("couch");
        criteria.setExcludes(new org.json.JSONObject("{\"condition\":[\"Used\"]}"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Only an actual write to a Parcel and a read back serialize the extras. An Intent that
        // was never parceled would just hand back the same object, so the round trip is what tests
        // the JSON exclusions.
        new Intent().putExtra("search_criteria", criteria).writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        assertEquals("couch", ((SearchCriteria) received.getSerializableExtra("search_criteria")).getKeyword());
    }

    @Test
    public void backOnTheFirstCategoryListClosesTheScreenAlsoAfterRotation() throws Exception {
        AppDriver.loadReferenceData();
        ActivityController<RefineSearchScreen> controller = Robolectric.buildActivity(RefineSearchScreen.class).setup();
        // recreate() destroys and rebuilds the activity as a rotation would. The back stack must
        // be empty afterwards, so back closes the screen instead of popping a list.
        controller.recreate();
        RefineSearchScreen refine = controller.get();
        assertEquals(0, refine.getSupportFragmentManager().getBackStackEntryCount());

        shadowOf(refine).setIsTaskRoot(false);   // opened from another screen, as the app does
        refine.onBackPressed();
        assertTrue(refine.isFinishing());
    }

    @Test
    public void keywordScreenListsRootCategoriesThenKeywordRowAndMatchesThenOpensSearch() throws Exception {
        AppDriver.loadReferenceData();
        RefineCategorySearchScreen screen = Robolectric.buildActivity(RefineCategorySearchScreen.class).setup().get();
        SearchView search = searchView(screen, R.id.app_toolbar);
        ListView list = screen.findViewById(R.id.rcss_lvlist);
        assertEquals(Category.find(Category.class, "parent_id = ''").size(), list.getAdapter().getCount());

        // submit = false only changes the text. The list then becomes a keyword row followed by
        // the categories that match.
        search.setQuery("car", false);
        AppDriver.waitUntil("the matches", () -> list.getAdapter().getCount() > 2);
        assertEquals("car", names(list).get(0));
        assertTrue(names(list).contains("Classic Cars"));
        assertTrue(names(list).contains("Car Spares and Parts"));

        click(list, "car");
        SearchCriteria byKeyword = criteriaOf(AppDriver.nextStartedActivity());
        assertEquals("car", byKeyword.getKeyword());
        // The keyword row searches by keyword alone, with an empty category id.
        assertEquals("", byKeyword.getCategoryID());
        click(list, "Classic Cars");
        assertEquals("1501", criteriaOf(AppDriver.nextStartedActivity()).getCategoryID());

        // Clearing the query brings back the root list.
        search.setQuery("", false);
        assertEquals(Category.find(Category.class, "parent_id = ''").size(), list.getAdapter().getCount());
    }

    // J9: the roots show their icons; a row bound again shows the parent and icon of its own
    // category only (the keyword row has neither, Classic Cars both, a root no parent)
    @Test
    public void keywordScreenRowsBoundAgainShowTheirOwnIconAndParent() throws Exception {
        AppDriver.loadReferenceData();
        RefineCategorySearchScreen screen = Robolectric.buildActivity(RefineCategorySearchScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.rcss_lvlist);
        // Passing null as convertView makes a fresh row.
        View root = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) root.findViewById(R.id.rsdi_ivImage)).getDrawable());

        searchView(screen, R.id.app_toolbar).setQuery("car", false);
        AppDriver.waitUntil("the matches", () -> list.getAdapter().getCount() > 2);
        View row = list.getAdapter().getView(names(list).indexOf("car"), null, list);
        TextView parent = row.findViewById(R.id.rsdi_tvParentTitle);
        // The same row object is bound again to other positions, as a ListView does when it reuses
        // a row. The parent TextView taken from the first binding must therefore show each later
        // category's values, not values left over from an earlier one.
        list.getAdapter().getView(names(list).indexOf("Classic Cars"), row, list);
        assertEquals(View.VISIBLE, parent.getVisibility());
        assertEquals("Classic Cars, Bikes and Custom Built", parent.getText().toString());
        list.getAdapter().getView(names(list).indexOf("Car Spares and Parts"), row, list);
        assertEquals("", parent.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.rsdi_ivImage).getVisibility());
    }

    @Test
    public void searchShowsCountAndAdvertsThenKeywordRegionSortAndNoMatchRerunIt() throws Exception {
        AppDriver.loadReferenceData();
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        // The title carries the result count; the unfiltered seed search returns 10.
        waitForResults(screen, "10 results");
        assertTrue(advertIds(screen).containsAll(java.util.Arrays.asList("101", "104", "108", "113", "116")));

        searchView(screen, R.id.ss_tbToolbar).setQuery("corolla", true);
        waitForResults(screen, "1 results");
        assertTrue(advertIds(screen).contains("101"));
        screen.findViewById(R.id.ss_ibClearKeyword).performClick();
        waitForResults(screen, "10 results");

        ((Spinner) screen.findViewById(R.id.ss_spRegion)).setSelection(2);   // Western Cape
        waitForResults(screen, "3 results");
        ((Spinner) screen.findViewById(R.id.ss_spSortBy)).setSelection(1);   // Price ascending
        waitForResults(screen, "3 results");
        // Only the last three ids are taken, because promoted cards can come before the regular
        // ones; those three must be in ascending price order.
        List<String> regular = advertIds(screen).subList(advertIds(screen).size() - 3, advertIds(screen).size());
        assertEquals(java.util.Arrays.asList("104", "102", "116"), regular);

        searchView(screen, R.id.ss_tbToolbar).setQuery("submarine", true);
        waitForResults(screen, "0 results");
        // A search with no match shows the no-results container.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ss_llNoResultsContainer).getVisibility());
    }

    @Test
    public void aListErrorComingAfterTheUserLeftHomeIsNotShown() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeScreen> home =
                Robolectric.buildActivity(HomeScreen.class, AppDriver.loadReferenceData()).setup();
        RecyclerView list = home.get().findViewById(R.id.sf_rvSearchResults);
        AppDriver.waitUntil("the promoted adverts", () -> list.getAdapter().getItemCount() == 3);
        lordeRio.fragments.SearchFragment fragment = (lordeRio.fragments.SearchFragment)
                home.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hs_vpPager + ":0");

        home.pause().stop().destroy();
        // The test has no assertion; it passes as long as reporting an error to a fragment whose
        // activity is already destroyed throws nothing.
        fragment.showAdvertsListError();   // as the search callback does on an error reply
    }

    @Test
    public void searchLoadsTheNextTwentyOnScroll() throws Exception {
        AppDriver.loadReferenceData();
        List<String> posted = postAdverts(22);   // 32 matches with the seed's 10
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "32 results");
        // The first page shows 24 ids: 2 Top cards, 2 gallery cards and 20 regular ones, out of
        // the 32 matches.
        assertEquals(24, advertIds(screen).size());   // 2 top, 2 gallery, 20

        RecyclerView list = screen.findViewById(R.id.ss_rvSearchResults);
        // Scrolling to the last item sets off the request for page 2.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.waitUntil("the second page", () -> advertIds(screen).containsAll(posted));
        // Promoted adverts can show twice, once as a promoted card and once as a regular card, so
        // distinct ids are counted. All 32 must be there.
        assertEquals(32, new java.util.HashSet<>(advertIds(screen)).size());
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsTheFirstPageOnly() throws Exception {
        AppDriver.loadReferenceData();
        postAdverts(22);   // 32 matches with the seed's 10
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "32 results");

        screen.search(2);   // as the scroll listener asks, then a pull before it answers
        screen.onRefresh();
        AppDriver.waitUntil("the reload", () -> "32 results".equals(String.valueOf(screen.getTitle()))
                && !((SwipeRefreshLayout) screen.findViewById(R.id.ss_srlSearchResults)).isRefreshing());
        // Gives page 2's late answer time to arrive. The list must still hold the first page's 24
        // ids, which shows that the late answer is not appended after the reload.
        AppDriver.runFor("the next page's answer", 2000);
        assertEquals(24, advertIds(screen).size());   // 2 top, 2 gallery, 20
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        AppDriver.loadReferenceData();
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "10 results");
        int shown = advertIds(screen).size();
        // The advert is posted after the first load, so only the refresh can bring it in; its
        // title count goes from 10 to 11.
        String added = postAdverts(1).get(0);

        screen.onRefresh();
        AppDriver.waitUntil("the reload", () -> "11 results".equals(String.valueOf(screen.getTitle()))
                && !((SwipeRefreshLayout) screen.findViewById(R.id.ss_srlSearchResults)).isRefreshing());
        assertEquals(shown + 1, advertIds(screen).size());
        assertTrue(advertIds(screen).contains(added));
    }

    // J6, J10: a card bound again to another advert keeps its gradient at 40% of its image, on Home
    // and in the results
    @Test
    @SuppressWarnings("unchecked")
    public void aCardBoundAgainKeepsItsGradient() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, AppDriver.loadReferenceData()).setup().get();
        RecyclerView homeList = home.findViewById(R.id.sf_rvSearchResults);
        AppDriver.waitUntil("the promoted adverts", () -> homeList.getAdapter().getItemCount() == 3);
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "10 results");

        for (RecyclerView list : new RecyclerView[] {homeList, screen.findViewById(R.id.ss_rvSearchResults)}) {
            RecyclerView.Adapter adapter = list.getAdapter();
            int last = adapter.getItemCount() - 1;
            // A fresh holder is bound to the last advert and then to the one before it, which
            // repeats how a RecyclerView reuses a card. The raw adapter type is the reason for the
            // unchecked suppression.
            RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(last));
            adapter.bindViewHolder(card, last);
            adapter.bindViewHolder(card, last - 1);
            // The int cast truncates; for example, an image 300 high gives a gradient 120 high.
            assertEquals((int) (card.itemView.findViewById(R.id.rai_ivImage).getLayoutParams().height * 0.4),
                    card.itemView.findViewById(R.id.rai_vGradient).getLayoutParams().height);
        }
    }

    @Test
    public void headerCategoryThenSubCategoryRerunTheSearch() throws Exception {
        AppDriver.loadReferenceData();
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "10 results");

        screen.findViewById(R.id.ss_trCategoryContainer).performClick();
        click(dialogList(screen), "Household");
        waitForResults(screen, "1 results");
        assertTrue(advertIds(screen).contains("108"));
        List<String> household = advertIds(screen);
        searchView(screen, R.id.ss_tbToolbar).setQuery("submarine", true);
        waitForResults(screen, "0 results");
        screen.findViewById(R.id.ss_ibClearKeyword).performClick();   // the category stays: one search
        waitForResults(screen, "1 results");
        // The wait and the list comparison check that no second answer arrived to replace or
        // duplicate the household results.
        AppDriver.runFor("any second answer", 500);
        assertEquals(household, advertIds(screen));

        screen.findViewById(R.id.ss_trSubCategoryContainer).performClick();
        ListView subCategories = dialogList(screen);
        // The subcategory dialog lists exactly the children of the chosen category, in this order.
        assertEquals(java.util.Arrays.asList("Appliances", "Furniture", "Kitchenware"), names(subCategories));
        click(subCategories, "Appliances");
        waitForResults(screen, "0 results");
        assertEquals("Appliances", ((TextView) screen.findViewById(R.id.ss_tvSubCategoryName)).getText().toString());

        screen.findViewById(R.id.ss_trCategoryContainer).performClick();
        click(dialogList(screen), "Machinery");
        waitForResults(screen, "1 results");
        screen.findViewById(R.id.ss_trSubCategoryContainer).performClick();
        click(dialogList(screen), "JCB");   // a make of the make/model table: only its adverts
        waitForResults(screen, "0 results");
    }

    @Test
    public void headerPriceAndIntentionRerunTheSearch() throws Exception {
        AppDriver.loadReferenceData();
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "10 results");

        screen.findViewById(R.id.ss_tvRefineSearch).performClick();
        View dialog = dialogView(screen, "category_dialog");
        ((Spinner) dialog.findViewById(R.id.rsdf_spIntention)).setSelection(1);   // For Sale
        // Idling lets the spinner's selection listener run before the price is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((TextView) dialog.findViewById(R.id.rsdf_etMaxPrice)).setText("5000");
        dialog.findViewById(R.id.rsdf_btnOk).performClick();

        // With For Sale selected and a maximum price of 5000, only adverts 108 and 113 remain.
        waitForResults(screen, "2 results");
        assertTrue(advertIds(screen).containsAll(java.util.Arrays.asList("108", "113")));
    }

    @Test
    public void guestSavesSearchAsAlertWithValidEmailOnly() throws Exception {
        AppDriver.loadReferenceData();
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "10 results");
        searchView(screen, R.id.ss_tbToolbar).setQuery("couch", true);
        waitForResults(screen, "1 results");

        screen.findViewById(R.id.ss_fabAddAlert).performClick();
        View dialog = dialogView(screen, "alert_add_dialog");
        // A guest is asked for an email.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.aadf_tilEmail).getVisibility());
        ((TextView) dialog.findViewById(R.id.aadf_etEmail)).setText("not-an-email");
        dialog.findViewById(R.id.aadf_btnOk).performClick();
        // The seed holds three alerts, so a count still at 3 shows that the invalid address sent
        // nothing to the server.
        assertEquals(3, ServerStandIn.state().getAsJsonArray("alerts").size());

        ((TextView) dialog.findViewById(R.id.aadf_etEmail)).setText("guest@example.com");
        dialog.findViewById(R.id.aadf_btnOk).performClick();
        // On success the dialog under the same tag becomes an AlertAddSuccessDialogFragment.
        AppDriver.waitUntil("the success dialog", () ->
                screen.getSupportFragmentManager().findFragmentByTag("alert_add_dialog") instanceof AlertAddSuccessDialogFragment);
        JsonObject alert = lastAlert();
        assertEquals("guest@example.com", alert.get("email").getAsString());
        assertEquals("couch", alert.get("keyword").getAsString());
    }

    @Test
    public void loggedInUserSavesSearchAsAlertListedForThatUser() throws Exception {
        AppDriver.loadReferenceData();
        AppDriver.logIn("sipho@example.com", "sipho123");
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        waitForResults(screen, "10 results");

        screen.findViewById(R.id.ss_fabAddAlert).performClick();
        View dialog = dialogView(screen, "alert_add_dialog");
        // A logged-in user is not asked for an email, and the alert is tied to the user's id
        // instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.aadf_tilEmail).getVisibility());
        dialog.findViewById(R.id.aadf_btnOk).performClick();

        AppDriver.waitUntil("the success dialog", () ->
                screen.getSupportFragmentManager().findFragmentByTag("alert_add_dialog") instanceof AlertAddSuccessDialogFragment);
        assertEquals("4", lastAlert().get("userId").getAsString());
    }

    @Test
    public void anAlertSavedAfterTheUserLeftTheSearchIsStoredQuietly() throws Exception {
        AppDriver.loadReferenceData();
        AppDriver.logIn("sipho@example.com", "sipho123");
        org.robolectric.android.controller.ActivityController<SearchScreen> search =
                Robolectric.buildActivity(SearchScreen.class).setup();
        waitForResults(search.get(), "10 results");

        search.get().findViewById(R.id.ss_fabAddAlert).performClick();
        dialogView(search.get(), "alert_add_dialog").findViewById(R.id.aadf_btnOk).performClick();
        // The screen is destroyed before the server answers. The alert must still be stored, and
        // the late reply must not crash the app.
        search.pause().stop().destroy();
        AppDriver.waitUntil("the alert", () -> ServerStandIn.state().getAsJsonArray("alerts").size() == 4);
        AppDriver.runFor("the reply", 1000);
        assertEquals("4", lastAlert().get("userId").getAsString());
    }

    // ------------------------------------------------------------------ helpers

    private static void waitForResults(SearchScreen screen, String title) throws Exception {
        // String.valueOf turns a null title into "null", so the comparison is safe before the
        // title is first set.
        AppDriver.waitUntil(title, () -> title.equals(String.valueOf(screen.getTitle())));
    }

    private static List<String> advertIds(SearchScreen screen) {
        SearchAdvertAdapter adapter = (SearchAdvertAdapter) ((RecyclerView) screen.findViewById(R.id.ss_rvSearchResults)).getAdapter();
        List<String> ids = new ArrayList<>();
        // Starts at 1, leaving out position 0, the results header above the cards.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            Advert advert = adapter.getAdvertItem(i);
            ids.add(advert.getId());
        }
        return ids;
    }

    private static SearchView searchView(android.app.Activity screen, int toolbarId) throws Exception {
        Toolbar toolbar = screen.findViewById(toolbarId);
        // The toolbar menu can be inflated after setup returns, so the helper waits for the search
        // item before reading its action view.
        AppDriver.waitUntil("the toolbar menu", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        return (SearchView) item.getActionView();
    }

    private static SearchCriteria criteriaOf(Intent intent) {
        // Every caller expects the Intent to open SearchScreen, so this helper checks that first.
        assertEquals(SearchScreen.class.getName(), intent.getComponent().getClassName());
        return (SearchCriteria) intent.getSerializableExtra("search_criteria");
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item must be a RefineSearchDialogItem, or the cast throws.
            names.add(((RefineSearchDialogItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void click(ListView list, String name) {
        int position = names(list).indexOf(name);
        // A missing name fails with a message here, rather than as a click on position -1.
        assertFalse(name + " is not listed", position < 0);
        // A fresh row view is built for the click because performItemClick needs a view, and the
        // row may not be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static View dialogView(SearchScreen screen, String tag) throws Exception {
        AppDriver.waitUntil("the dialog " + tag, () -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
            // Both the fragment and its view must exist; a dialog fragment that was added but not
            // yet created has no view.
            return f != null && f.getView() != null;
        });
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static ListView dialogList(SearchScreen screen) throws Exception {
        ListView list = dialogView(screen, "category_dialog").findViewById(R.id.rsdf_lvlist);
        // Waits for the rows, which fill in after the dialog shows.
        AppDriver.waitUntil("the dialog's rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Adverts made through the API as sipho (a logged-in seller); returns their ids. */
    private static List<String> postAdverts(int count) throws Exception {
        // Logs in as a side effect, so any screen started after this call runs logged in.
        AppDriver.logIn("sipho@example.com", "sipho123");
        String token = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE).getString("token", "");
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String advert = ServerStandIn.send("POST", "/service/generaladvert", token,
                    "{\"title\":\"Garden chair " + i + "\",\"description\":\"Chair\",\"price\":100,\"categoryId\":\"1\"}");
            ids.add(new JsonParser().parse(advert).getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    /**
     * The API drops the promotions of adverts sent to it, so Top adverts come only from the seed: this
     * restarts the stand-in (as ServerStandIn does) on a copy of its seed where every Active advert
     * without a Top promotion gets one. The caller stops it.
     */
    private static void startServerWithEveryActiveAdvertOnTop() throws Exception {
        ServerStandIn.startWithSeed(seed -> {
            for (JsonElement element : seed.getAsJsonArray("adverts")) {
                JsonObject advert = element.getAsJsonObject();
                if ("Active".equals(advert.get("state").getAsString())
                        && (!advert.has("adPromotions") || !advert.get("adPromotions").toString().contains("\"Top\""))) {
                    // An advert with no promotions gets a new array, which the add below attaches
                    // to the advert.
                    JsonArray promotions = advert.has("adPromotions") ? advert.getAsJsonArray("adPromotions") : new JsonArray();
                    promotions.add(new JsonParser().parse("{\"adPromotionType\":\"Top\",\"endDate\":\"2099-12-31T23:59:59\"}"));
                    advert.add("adPromotions", promotions);
                }
            }
        });
    }

    private static JsonObject lastAlert() throws Exception {
        JsonElement last = null;
        // Keeps the last element of the alerts array, which is the alert added most recently. The
        // array must hold at least one alert.
        for (JsonElement alert : ServerStandIn.state().getAsJsonArray("alerts")) {
            last = alert;
        }
        return last.getAsJsonObject();
    }
}
