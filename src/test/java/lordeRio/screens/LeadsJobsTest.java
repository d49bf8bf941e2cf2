/*
 * Each test logs in as a seeded user, builds the leads list screen and reads its state out of the
 * ViewPager's tab fragments. The helpers find a tab's fragment by the tag FragmentPagerAdapter
 * gives it, then its page view, its RecyclerView and its adapter's responder names. Because
 * names() returns an empty list until the fragment and its view exist, AppDriver.waitUntil can
 * poll it from the moment the screen is built. Network answers and tab changes land only while the
 * main looper runs, through waitUntil, runFor or an explicit idle. One test parses a lead through
 * the app's Retrofit converter without any screen.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lordeRio.adapters.MyLeadsAdapter;
import lordeRio.application.R;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J37 the leads list (tabs by package, paging, empty view, FAB, logged out) and J38 lead details,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadsJobsTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    @Test
    public void privateUserSeesOwnLeadsInTheInboxAndTheFabStartsPosting() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyLeadsListScreen screen = Robolectric.buildActivity(MyLeadsListScreen.class).setup().get();

        // A private user's pager has a single tab, the inbox.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.hs_vpPager)).getAdapter().getCount());
        AppDriver.waitUntil("the inbox", () -> names(screen, 0).size() == 2);
        // The two rows fill less than the screen, so the list asks for page 2 at once; it is empty,
        // and must not hide the rows. Half a second of the looper lets that answer arrive.
        AppDriver.runFor("the empty page 2", 500);
        assertEquals(Arrays.asList("Zanele", "Johan Botha"), names(screen, 0));
        assertEquals(View.VISIBLE, list(screen, 0).getVisibility());
        // The empty-state layout stays hidden because page 1 had rows, even though page 2 came
        // back empty.
        assertEquals(View.GONE, page(screen, 0).findViewById(R.id.mlel_rlLinearLayout).getVisibility());

        // The floating add button sits in the tab's page view, not in the activity's own layout.
        page(screen, 0).findViewById(R.id.mlel_fabAddAdvert).performClick();
        assertEquals(TakePhotosScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumUserSeesPhoneEmailAndMatchedTabsWithTheEmptyView() throws Exception {
        AppDriver.logIn("lerato@coastalhomes.example", "homes123");   // two e-mail leads, no calls
        MyLeadsListScreen screen = Robolectric.buildActivity(MyLeadsListScreen.class).setup().get();

        ViewPager pager = screen.findViewById(R.id.hs_vpPager);
        // The titles are compared in pager order, which is why the Email tab is read as index 1
        // below.
        assertEquals(Arrays.asList("Phone", "Email", "Matched"), Arrays.asList(pager.getAdapter().getPageTitle(0).toString(),
                pager.getAdapter().getPageTitle(1).toString(), pager.getAdapter().getPageTitle(2).toString()));
        AppDriver.waitUntil("the email tab", () -> names(screen, 1).size() == 2);
        assertEquals(Arrays.asList("Peter Jones", "Anna Smith"), names(screen, 1));
        // With no calls, the phone tab shows its empty-state layout and hides the list, which is
        // checked next.
        AppDriver.waitUntil("the empty phone tab", () ->
                page(screen, 0).findViewById(R.id.mlel_rlLinearLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(screen, 0).getVisibility());
    }

    @Test
    public void aMatchedLeadKeepsTheAdvertsItMatched() throws Exception {
        // The matched adverts sit inside leadMatch as a JSON array of objects.
        String json = "{\"leadType\":\"MatchedLead\",\"leadMatch\":{\"adverts\":[{\"id\":\"115\",\"title\":\"Ford Ranger\"}],\"total\":1}}";
        // The app's own Retrofit converter is used, with no annotations, so the same parsing setup
        // as real calls applies.
        lordeRio.models.Lead lead = (lordeRio.models.Lead) lordeRio.application.Settings.getRetrofit()
                .responseBodyConverter(lordeRio.models.Lead.class, new java.lang.annotation.Annotation[0])
                .convert(okhttp3.ResponseBody.create(okhttp3.MediaType.parse("application/json"), json));
        // The cast below throws ClassCastException unless the list element was parsed as an
        // Advert.
        Object first = lead.getLeadMatch().getAdverts().get(0);
        assertEquals("Ford Ranger", ((lordeRio.models.Advert) first).getTitle());
    }

    @Test
    public void aTabLeftAndVisitedAgainShowsItsRowsAgain() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");   // a missed and an answered call
        MyLeadsListScreen screen = Robolectric.buildActivity(MyLeadsListScreen.class).setup().get();
        AppDriver.waitUntil("the phone tab", () -> names(screen, 0).size() == 2);
        AppDriver.runFor("the empty page 2", 500);   // it has been asked for

        ViewPager pager = screen.findViewById(R.id.hs_vpPager);
        // The tabs are visited without animation, idling the looper after each. Reaching tab 2
        // puts tab 0 beyond the pager's default one-page offscreen limit, so its view is torn down
        // and must be built again on return.
        for (int tab : new int[] {1, 2, 1, 0}) {
            pager.setCurrentItem(tab, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Waiting rather than asserting at once, because the rebuilt page fills its list only
        // after the looper runs.
        AppDriver.waitUntil("the phone tab again", () -> names(screen, 0).size() == 2);
        // The rebuilt list must be shown, not left hidden behind the empty-state layout.
        assertEquals(View.VISIBLE, list(screen, 0).getVisibility());
    }

    // J37: a row bound again to another lead shows only that lead's name, email and phone; a lead
    // of the noon hour shows PM, in its row and its details
    @Test
    public void aRowBoundAgainShowsOnlyItsOwnLead() throws Exception {
        // Before the server starts, a matched lead is added to the seed with empty name, email and
        // phone and a creation time of 12:30.
        ServerStandIn.startWithSeed(seed -> seed.getAsJsonArray("leads").add(new JsonParser().parse(
                "{\"id\":\"11\",\"advertId\":\"115\",\"leadType\":\"MatchedLead\","
                + "\"leadTypeId\":\"6\",\"name\":\"\",\"email\":\"\",\"phone\":\"\",\"message\":\"A bakkie?\","
                + "\"createdOn\":\"2025-05-04T12:30:00\",\"state\":\"New\",\"source\":\"Web\"}")));
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        MyLeadsListScreen screen = Robolectric.buildActivity(MyLeadsListScreen.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.hs_vpPager)).setCurrentItem(2, false);
        AppDriver.waitUntil("the matched tab", () -> names(screen, 2).size() == 2);
        MyLeadsAdapter adapter = (MyLeadsAdapter) list(screen, 2).getAdapter();
        // One holder is created by hand and bound to different positions in turn, reusing a single
        // row view the way recycling does.
        MyLeadsAdapter.MyLeadsViewHolder row = adapter.onCreateViewHolder(list(screen, 2), 0);

        adapter.onBindViewHolder(row, 0);   // the new lead, no name, email or phone
        // The 12-hour time must put 12:30 in the afternoon, as PM.
        assertEquals("12:30 PM", ((TextView) row.itemView.findViewById(R.id.rmli_tvTimeRecieved)).getText().toString());
        adapter.onBindViewHolder(row, 1);   // Brian Adams, with email and phone
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rmli_tvResponderName).getVisibility());
        // Binding position 0 again after position 1 checks that fields made visible for one lead
        // are hidden again for a lead without them.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.rmli_tvEmail).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.rmli_tvTel).getVisibility());
        // Clicking the row starts the details screen, whose intent is built below.
        row.itemView.findViewById(R.id.rmli_llContainer).performClick();   // its details show PM too
        LeadDetailsScreen details = Robolectric.buildActivity(LeadDetailsScreen.class, AppDriver.nextStartedActivity()).setup().get();
        assertEquals("12:30 PM", ((TextView) details.findViewById(R.id.rmli_tvTimeRecieved)).getText().toString());
    }

    @Test
    public void aLongInboxLoadsItsNextPageOnScroll() throws Exception {
        // Posts 55 email leads before logging in; with the user's two seeded leads the inbox holds
        // 57, so the first page of 50 leaves 7 for page 2.
        for (int i = 1; i <= 55; i++) {
            ServerStandIn.send("POST", "/service/lead/email", null,
                    "{\"advertId\":\"108\",\"name\":\"Buyer " + i + "\",\"email\":\"buyer" + i + "@example.com\",\"message\":\"Still there?\"}");
        }
        AppDriver.logIn("thandi@example.com", "secret123");
        MyLeadsListScreen screen = Robolectric.buildActivity(MyLeadsListScreen.class).setup().get();
        AppDriver.waitUntil("the first page", () -> names(screen, 0).size() == 50);

        // Scrolling to position 49, the last loaded row, is what asks for the next page.
        list(screen, 0).scrollToPosition(49);
        AppDriver.waitUntil("the next page", () -> names(screen, 0).size() == 57);
    }

    @Test
    public void loggedOutItAsksToLogIn() throws Exception {
        // No one is logged in here, so the screen sends the user to log in instead of loading
        // leads.
        Robolectric.buildActivity(MyLeadsListScreen.class).setup();

        assertEquals(LoginScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingALeadShowsItsDetailsAndAdvertAndCallsOrMailsTheResponder() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        MyLeadsListScreen screen = Robolectric.buildActivity(MyLeadsListScreen.class).setup().get();
        // Also waits for the row's holder, since findViewHolderForAdapterPosition returns null
        // until that row is laid out.
        AppDriver.waitUntil("Johan's row", () -> names(screen, 0).size() == 2 && list(screen, 0).findViewHolderForAdapterPosition(1) != null);
        list(screen, 0).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rmli_llContainer).performClick();
        Intent opened = AppDriver.nextStartedActivity();
        assertEquals(LeadDetailsScreen.class.getName(), opened.getComponent().getClassName());

        LeadDetailsScreen details = Robolectric.buildActivity(LeadDetailsScreen.class, opened).setup().get();
        TextView title = details.findViewById(R.id.lds_tvAdTittle);
        // The advert's title arrives by its own request after the details screen opens, so it is
        // awaited.
        AppDriver.waitUntil("the advert", () -> "Three-seater couch, grey fabric".equals(title.getText().toString()));
        List<String> shown = AppDriver.visibleTexts(details.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Johan Botha", "johan@example.com", "0845550008",
                "Would you take R2000 for the couch?", "29 Apr 2025")));

        details.findViewById(R.id.ads_fabCall).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces are stripped before comparing, so a number formatted with spaces in the dial URI
        // still matches.
        assertTrue(dial.getData().toString(), dial.getData().toString().replace(" ", "").endsWith("0845550008"));
        details.findViewById(R.id.ads_fabMessage).performClick();
        // The mail button starts a chooser, and the mail intent itself is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("johan@example.com", mail.getData().getSchemeSpecificPart());
        // The subject is "RE:" joined directly to the advert title, with no space.
        assertEquals("RE:Three-seater couch, grey fabric", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---------------------------------------------------------------- helpers

    private static Fragment fragment(MyLeadsListScreen screen, int tab) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id and the
        // position, so this finds a tab only after the pager has added it.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hs_vpPager + ":" + tab);
    }

    private static View page(MyLeadsListScreen screen, int tab) {
        return fragment(screen, tab).getView();
    }

    private static RecyclerView list(MyLeadsListScreen screen, int tab) {
        return page(screen, tab).findViewById(R.id.mlls_rvRecycleView);
    }

    /** The responders' names in a tab's list, in order; empty before its page is built. */
    private static List<String> names(MyLeadsListScreen screen, int tab) {
        List<String> names = new ArrayList<>();
        Fragment fragment = fragment(screen, tab);
        // The fragment is null until the pager adds that tab, and its view is null while it is
        // detached; either case leaves the list empty.
        if (fragment != null && fragment.getView() != null) {
            MyLeadsAdapter adapter = (MyLeadsAdapter) list(screen, tab).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getLeadItem(i).getName());
            }
        }
        return names;
    }
}
