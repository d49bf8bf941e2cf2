/*
 * Drives the advert details and advert map screens under Robolectric against the ServerStandIn
 * rule, checking both what the views show and what the server recorded. Most tests go through
 * open, which starts the screen with only an advert id and polls until the title is filled, so
 * later assertions see a loaded advert. dialogView clicks the control that shows a dialog fragment
 * and waits for its view, while serverList and advertState read the server's current JSON to
 * confirm that a request arrived. Tests that log in or swap the geocoder shadow set that up before
 * the screen is built.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.testing.AppDriver;
import lordeRio.testing.SeedPlacesGeocoder;
import lordeRio.testing.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * J14-J20: an advert opened from a card (advert_id) with its section's rows; call, message, report,
 * share and map from it; the owner's activate/deactivate controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertDetailsJobsTest {

    /**
     * perTest gives every test its own server state, so a lead, report or state change written by
     * one test is never seen by the next.
     */
    @Rule
    public final TestRule server = ServerStandIn.perTest();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, inside the rule, so every screen built in a test starts from the
        // same reference data.
        AppDriver.loadReferenceData();
    }

    /** Starts the screen as a card tap does and waits until the advert is shown. */
    private static AdvertDetailsScreen open(String advertId) throws Exception {
        // "advert_id" is what a card tap passes, so the screen must fetch the advert itself;
        // aWholeAdvertWithoutCategoryIsShown passes the whole object under "advert" instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvertDetailsScreen.class).putExtra("advert_id", advertId);
        // setup() runs the activity through create, start and resume, but the advert arrives
        // asynchronously, so the title may still be empty when this returns.
        final AdvertDetailsScreen screen = Robolectric.buildActivity(AdvertDetailsScreen.class, intent).setup().get();
        // A non-empty title is taken as the sign that binding has finished; checking any other
        // view before this can read a blank screen.
        AppDriver.waitUntil("the advert", () -> ((TextView) screen.findViewById(R.id.ads_tvAdvertTitle)).getText().length() > 0);
        return screen;
    }

    private static List<String> texts(AdvertDetailsScreen screen, int id) {
        // Flattens the visible texts under the view into one list, so a table of label and value
        // rows can be checked with containsAll.
        return AppDriver.visibleTexts(screen.findViewById(id));
    }

    private static View dialogView(final AdvertDetailsScreen screen, final String tag) throws Exception {
        // The button is chosen from the tag: any tag containing "message" clicks the message
        // button and every other tag clicks the report text, e.g. "advert_report_scam_dialog"
        // clicks ads_tvReportScam.
        screen.findViewById(tag.contains("message") ? R.id.ads_fabMessage : R.id.ads_tvReportScam).performClick();
        // Both conditions are needed because the fragment is added after the click and its view is
        // created later still; reading getView() too early returns null.
        AppDriver.waitUntil("the dialog", () -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static JsonArray serverList(String name) throws Exception {
        // Returns one named array of the server's current state, such as "adverts", "leads" or
        // "reports".
        return ServerStandIn.state().getAsJsonArray(name);
    }

    private static String advertState(String id) throws Exception {
        // Ids are compared as strings; when no advert matches, null comes back and the caller's
        // assertEquals fails.
        for (JsonElement e : serverList("adverts")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject().get("state").getAsString();
        }
        return null;
    }

    @Test
    public void cardTapShowsTheVehicleAdvertWithItsPhotosAndRows() throws Exception {
        AdvertDetailsScreen screen = open("101");

        assertEquals("2019 Toyota Corolla 1.8 Prestige", ((TextView) screen.findViewById(R.id.ads_tvAdvertTitle)).getText().toString());
        // Every non-digit is stripped, so the check holds whatever symbol or separators the price
        // is formatted with, e.g. "215,000" becomes "215000".
        assertEquals("215000", ((TextView) screen.findViewById(R.id.ads_tvAdertPrice)).getText().toString().replaceAll("[^0-9]", ""));
        assertEquals("For Sale", ((TextView) screen.findViewById(R.id.ads_tvIntention)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.ads_tvAdvertDescription)).getText().toString().startsWith("One owner"));
        assertEquals("Sandton, Johannesburg, Gauteng", ((TextView) screen.findViewById(R.id.ads_tvAddress)).getText().toString());
        // The advert has two photos, so the pager adapter holds two pages and the page indicator
        // is shown.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.ads_vpImagePager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ads_cpiPageIndicator).getVisibility());
        List<String> rows = texts(screen, R.id.ads_tlDynamicAdvertDetails);
        // containsAll ignores order and extra rows; the whole list is the failure message, so a
        // miss shows every text found.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Transmission:", "Manual", "Mileage:", "65000", "Year:", "2019")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ads_fabCall).getVisibility());
        // No one is logged in here, so the owner's activate controls stay hidden;
        // ownerDeactivatesAndReactivatesTheAdvert shows them after logging in.
        assertEquals(View.GONE, screen.findViewById(R.id.ads_llActiveAdContainer).getVisibility());
    }

    @Test
    public void propertyAndJobAdvertsShowTheirOwnRows() throws Exception {
        // Each open builds a fresh activity, so the property and job adverts are bound separately.
        List<String> property = texts(open("104"), R.id.ads_tlDynamicAdvertDetails);
        assertTrue(property.toString(), property.containsAll(Arrays.asList("Bedrooms:", "2", "Pets Allowed:", "YES", "Available:", "1 Jun 2025")));

        AdvertDetailsScreen job = open("106");
        assertTrue(texts(job, R.id.ads_tlDynamicAdvertDetails).containsAll(Arrays.asList("Payment:", "4000 - 6000", "Monthly")));
        // The job advert hides the image frame altogether and shows its intention in the
        // alternative price field.
        assertEquals(View.GONE, job.findViewById(R.id.ads_rlImageFrameLayout).getVisibility());
        assertEquals("Wanted", ((TextView) job.findViewById(R.id.ads_tvAlternativePriceIntention)).getText().toString());
    }

    @Test
    public void aWholeAdvertWithoutCategoryIsShown() throws Exception {
        // Loads advert 101 synchronously through the app's own Retrofit interface so the intent
        // carries a complete object, then clears its category.
        Advert advert = Settings.getRetrofit().create(IRetrofitAdverts.class).loadAdvert("101").execute().body();
        advert.setCategory(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvertDetailsScreen.class).putExtra("advert", advert);

        // No wait is needed: with the whole advert in the intent, the title is bound during setup.
        AdvertDetailsScreen screen = Robolectric.buildActivity(AdvertDetailsScreen.class, intent).setup().get();
        assertEquals("2019 Toyota Corolla 1.8 Prestige", ((TextView) screen.findViewById(R.id.ads_tvAdvertTitle)).getText().toString());
        // Without a category the pets row stays hidden instead of the screen failing to bind.
        assertEquals(View.GONE, screen.findViewById(R.id.ads_tvPets).getVisibility());
    }

    @Test
    public void unknownAdvertShowsTheFailureToastAndCloses() throws Exception {
        // No seeded advert has id 999, so the load fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvertDetailsScreen.class).putExtra("advert_id", "999");
        final AdvertDetailsScreen screen = Robolectric.buildActivity(AdvertDetailsScreen.class, intent).setup().get();

        // Finishing follows the failed load asynchronously, so isFinishing is polled before the
        // toast is read.
        AppDriver.waitUntil("the screen to close", screen::isFinishing);
        assertEquals(screen.getString(R.string.ad_details_failed_to_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callOpensTheDiallerWithTheSellersNumber() throws Exception {
        open("101").findViewById(R.id.ads_fabCall).performClick();

        // nextStartedActivity returns the next intent the app started, here from the call button.
        Intent dial = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0834445566", dial.getDataString());
    }

    @Test
    public void messageReachesTheSellersLeads() throws Exception {
        AdvertDetailsScreen screen = open("101");
        // The tag contains "message", so dialogView clicks the message button.
        View dialog = dialogView(screen, "advert_message_dialog");
        ((EditText) dialog.findViewById(R.id.gaps_etContactName)).setText("Ayanda");
        ((EditText) dialog.findViewById(R.id.gaps_etContactEmail)).setText("ayanda@example.com");
        ((EditText) dialog.findViewById(R.id.gaps_etContactNumber)).setText("0825556666");
        ((EditText) dialog.findViewById(R.id.gaps_etMessage)).setText("Is the Corolla still available?");
        // Only the OK click sends; the fields above are filled first because the dialog reads them
        // at that moment.
        dialog.findViewById(R.id.gaps_btnOk).performClick();

        String sent = screen.getString(R.string.message_successfuly_sent);
        // The send is asynchronous; the success toast is the signal that the server has stored the
        // lead.
        AppDriver.waitUntil("the sent toast", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        JsonArray leads = serverList("leads");
        // New leads are appended, so the last entry is the one just sent.
        JsonObject lead = leads.get(leads.size() - 1).getAsJsonObject();
        assertEquals("2", lead.get("userId").getAsString());
        assertEquals("101", lead.get("advertId").getAsString());
        assertEquals("Ayanda", lead.get("name").getAsString());
        assertEquals("ayanda@example.com", lead.get("email").getAsString());
        assertEquals("0825556666", lead.get("phone").getAsString());
        assertEquals("Is the Corolla still available?", lead.get("message").getAsString());
    }

    @Test
    public void messageWithAnInvalidEmailOrNoTextIsRefused() throws Exception {
        AdvertDetailsScreen screen = open("101");
        View dialog = dialogView(screen, "advert_message_dialog");
        // Both fields are held before the click so their errors can be read afterwards.
        EditText email = dialog.findViewById(R.id.gaps_etContactEmail);
        EditText message = dialog.findViewById(R.id.gaps_etMessage);
        // The email has no "@" and the message is left empty, so one click must flag both fields;
        // validation does not stop at the first error.
        email.setText("ayanda.example.com");
        dialog.findViewById(R.id.gaps_btnOk).performClick();

        // String.valueOf turns the CharSequence error into a string, and a missing error into
        // "null", which fails the comparison.
        assertEquals(screen.getString(R.string.err_invalid_email_field), String.valueOf(email.getError()));
        assertEquals(screen.getString(R.string.err_required_field), String.valueOf(message.getError()));
    }

    @Test
    public void complaintIsRecordedWithReasonEmailAndMessage() throws Exception {
        AdvertDetailsScreen screen = open("108");
        // This tag lacks "message", so dialogView clicks the report text.
        View dialog = dialogView(screen, "advert_report_scam_dialog");
        ((Spinner) dialog.findViewById(R.id.rsdf_spFlag)).setSelection(5);
        ((EditText) dialog.findViewById(R.id.rsdf_etEmail)).setText("buyer@example.com");
        ((EditText) dialog.findViewById(R.id.rsdf_etMessage)).setText("The seller asked for a deposit");
        // The spinner's selected row view exists only after it lays out, so the test waits for it
        // before pressing OK.
        AppDriver.waitUntil("the spinner row", () -> ((Spinner) dialog.findViewById(R.id.rsdf_spFlag)).getSelectedView() != null);
        dialog.findViewById(R.id.rsdf_btnOk).performClick();

        String sent = screen.getString(R.string.report_successfuly_sent);
        AppDriver.waitUntil("the sent toast", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // Index 0 is read because the per-test state holds no earlier report.
        JsonObject report = serverList("reports").get(0).getAsJsonObject();
        assertEquals("108", report.get("advertId").getAsString());
        assertEquals(screen.getString(R.string.report_scam_select_complaint), report.get("reason").getAsString());
        assertEquals("buyer@example.com", report.get("email").getAsString());
        assertEquals("The seller asked for a deposit", report.get("message").getAsString());
    }

    @Test
    public void reportWithoutReasonOrEmailIsRefused() throws Exception {
        AdvertDetailsScreen screen = open("108");
        View dialog = dialogView(screen, "advert_report_scam_dialog");
        Spinner flag = dialog.findViewById(R.id.rsdf_spFlag);
        // The missing-reason error is written onto this row view, so the row must exist before OK
        // is pressed.
        AppDriver.waitUntil("the spinner row", () -> flag.getSelectedView() != null);
        dialog.findViewById(R.id.rsdf_btnOk).performClick();

        // The reason error shows as the text of the spinner's selected row, not through setError.
        assertEquals(screen.getString(R.string.err_select_an_issue), ((TextView) flag.getSelectedView()).getText().toString());
        assertEquals(screen.getString(R.string.err_invalid_email_field), String.valueOf(((EditText) dialog.findViewById(R.id.rsdf_etEmail)).getError()));
    }

    @Test
    public void shareOffersTheChooserWithTheShortLink() throws Exception {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering the chooser and its filter in Robolectric's package manager lets an
        // ACTION_CHOOSER intent resolve to an activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);

        open("108").findViewById(R.id.ads_ibShare).performClick();

        Intent started = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser wraps the real share intent, which sits in EXTRA_INTENT.
        Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
        // The pattern requires the text to end in a short link whose last path part after "/s/" is
        // one or more word characters.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).matches(".*http://api\\.classifieds\\.example/s/\\w+$"));
    }

    @Test
    @Config(shadows = SeedPlacesGeocoder.class)
    public void addressTapShowsTheAdvertOnTheMap() throws Exception {
        // ASKED is static, so it is cleared first to drop lookups made by earlier tests.
        SeedPlacesGeocoder.ASKED.clear();
        open("101").findViewById(R.id.ads_tvAddress).performClick();

        Intent started = AppDriver.nextStartedActivity();
        assertEquals(AdvertMapScreen.class.getName(), started.getComponent().getClassName());
        // The map screen is built from the very intent the address tap started, so it gets the
        // same extras.
        AdvertMapScreen map = Robolectric.buildActivity(AdvertMapScreen.class, started).setup().get();
        // A one-slot array lets the callback lambda hand the map back to the test.
        final GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.ams_fMap)).getMapAsync(m -> shown[0] = m);
        // The map is delivered asynchronously and the marker is added after geocoding, so both are
        // awaited.
        AppDriver.waitUntil("the marker", () -> shown[0] != null && !shown[0].getMarkers().isEmpty());

        // Exactly one lookup is made: suburb, city, region and country joined by commas with no
        // spaces.
        assertEquals(Collections.singletonList("Sandton,Johannesburg,Gauteng,South Africa"), SeedPlacesGeocoder.ASKED);
        LatLng marker = shown[0].getMarkers().get(0).getPosition();
        // The marker must sit at the shadow's coordinates for that place, compared within 1e-9.
        assertEquals(SeedPlacesGeocoder.place("Sandton")[0], marker.latitude, 1e-9);
        assertEquals(SeedPlacesGeocoder.place("Sandton")[1], marker.longitude, 1e-9);
    }

    @Test
    public void mapWithoutAnAdvertSaysItCannotOpen() throws Exception {
        // Only an advert id is given, which the map screen does not accept, so it toasts
        // ad_map_failed_to_open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvertMapScreen.class).putExtra("advert_id", "101");
        AdvertMapScreen map = Robolectric.buildActivity(AdvertMapScreen.class, intent).setup().get();

        AppDriver.waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(map.getString(R.string.ad_map_failed_to_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerDeactivatesAndReactivatesTheAdvert() throws Exception {
        // Logged in as the owner of advert 108, so the owner's controls replace the buyer's.
        AppDriver.logIn("thandi@example.com", "secret123");
        final AdvertDetailsScreen screen = open("108");
        assertEquals(View.GONE, screen.findViewById(R.id.ads_fabCall).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ads_fabMessage).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ads_tvReportScam).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ads_llActiveAdContainer).getVisibility());

        // The state change is a server request, so the test waits until the inactive controls
        // appear.
        screen.findViewById(R.id.ads_fabActiveAdvert).performClick();
        AppDriver.waitUntil("the inactive controls", () -> screen.findViewById(R.id.ads_llInactiveAdContainer).getVisibility() == View.VISIBLE);
        // The server now records the advert's state as the string "Inactive".
        assertEquals("Inactive", advertState("108"));
        assertEquals(View.GONE, screen.findViewById(R.id.ads_llActiveAdContainer).getVisibility());

        // Tapping the inactive container turns the advert back on, and the active controls return
        // once the request completes.
        screen.findViewById(R.id.ads_llInactiveAdContainer).performClick();
        AppDriver.waitUntil("the active controls", () -> screen.findViewById(R.id.ads_llActiveAdContainer).getVisibility() == View.VISIBLE);
        assertEquals("Active", advertState("108"));
    }
}
