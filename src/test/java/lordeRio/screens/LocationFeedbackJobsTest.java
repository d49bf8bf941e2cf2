/*
 * Runs the set-location screen with SeedPlacesGeocoder shadowing the geocoder. Helpers pick
 * province, city and suburb by their KeyValue name and idle the looper after each pick, then the
 * tests check the newest map marker, the saved preferences and the search screen that reads them.
 * Location tests grant the permission and set a last GPS fix before building the screen, and one
 * checks that the update listener is gone after destroy. Feedback tests start from the posting
 * success screen, find the options dialog by its tag and follow the happy and unhappy choices. Two
 * tests switch Robolectric to real spinner selection through a system property that tearDown
 * clears.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.FeedbackOptionsDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.KeyValue;
import lordeRio.testing.AppDriver;
import lordeRio.testing.SeedPlacesGeocoder;
import lordeRio.testing.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J42 set location, J43 feedback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeedPlacesGeocoder.class)
public class LocationFeedbackJobsTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    /**
     * Each is {latitude, longitude} as SeedPlacesGeocoder returns it, so marker checks match what
     * the screen geocoded.
     */
    private static final double[] GAUTENG = SeedPlacesGeocoder.place("Gauteng");
    private static final double[] ROSEBANK = SeedPlacesGeocoder.place("Rosebank");

    @Before
    public void setUp() throws Exception {
        // A fresh process: the categories the search screens share start empty.
        Application.BASE_CATEGORY = null;
        Application.CURRENT_CATEGORY = null;
    }

    @After
    public void tearDown() {
        // Clears the real-selection switch, so it cannot leak from one test into the next.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void setLocationCascadesMovesMarkerSavesNamesAndSearchFiltersByThem() throws Exception {
        AppDriver.loadReferenceData();
        SetLocationScreen screen = Robolectric.buildActivity(SetLocationScreen.class).setup().get();
        GoogleMap map = mapOf(screen, R.id.sls_fMap);

        choose(screen, R.id.sls_spProvince, "Gauteng");
        // assertAt checks both the newest marker and the camera target.
        assertAt(GAUTENG, map);
        // The first entry is a prompt, so positions found by choose() count it too.
        assertEquals(java.util.Arrays.asList("Select a city", "Johannesburg", "Pretoria"), names(screen, R.id.sls_spCity));
        choose(screen, R.id.sls_spCity, "Johannesburg");
        assertEquals(java.util.Arrays.asList("Select a suburb", "Sandton", "Rosebank", "Soweto"), names(screen, R.id.sls_spSuburb));
        choose(screen, R.id.sls_spSuburb, "Rosebank");
        assertAt(ROSEBANK, map);

        // Saving opens HomeScreen and stores the chosen names, not ids, under Region, City and
        // Suburb.
        screen.findViewById(R.id.sls_llSetLocationSaveContainer).performClick();
        assertEquals(HomeScreen.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = prefs();
        assertEquals("Gauteng", prefs.getString("Region", ""));
        assertEquals("Johannesburg", prefs.getString("City", ""));
        assertEquals("Rosebank", prefs.getString("Suburb", ""));

        SearchScreen search = Robolectric.buildActivity(SearchScreen.class).setup().get();
        // Search reads the saved location and finds one advert, against the ten that
        // assertOpensSearch expects when no location is saved.
        AppDriver.waitUntil("the results", () -> "1 results".equals(String.valueOf(search.getTitle())));
    }

    @Test
    public void choosingAnotherProvinceDropsTheCityAndSuburbOfTheOldOne() throws Exception {
        AppDriver.loadReferenceData();
        SetLocationScreen screen = Robolectric.buildActivity(SetLocationScreen.class).setup().get();
        choose(screen, R.id.sls_spProvince, "Gauteng");
        choose(screen, R.id.sls_spCity, "Johannesburg");
        choose(screen, R.id.sls_spSuburb, "Sandton");

        choose(screen, R.id.sls_spProvince, "Western Cape");
        // The city list now holds only the new province's cities, and the suburb chosen earlier
        // must not survive the save.
        assertEquals(java.util.Arrays.asList("Select a city", "Cape Town", "Stellenbosch"), names(screen, R.id.sls_spCity));
        screen.findViewById(R.id.sls_llSetLocationSaveContainer).performClick();

        assertEquals("Western Cape", prefs().getString("Region", ""));
        // A null default comes back only when the key is absent, so these checks show City and
        // Suburb were removed, not set to empty strings.
        assertNull(prefs().getString("City", null));
        assertNull(prefs().getString("Suburb", null));
    }

    @Test
    public void choosingAnotherCityDropsTheSuburbOfTheOldOne() throws Exception {
        AppDriver.loadReferenceData();
        SetLocationScreen screen = Robolectric.buildActivity(SetLocationScreen.class).setup().get();
        choose(screen, R.id.sls_spProvince, "Gauteng");
        choose(screen, R.id.sls_spCity, "Johannesburg");
        choose(screen, R.id.sls_spSuburb, "Sandton");

        choose(screen, R.id.sls_spCity, "Pretoria");
        screen.findViewById(R.id.sls_llSetLocationSaveContainer).performClick();

        assertEquals("Pretoria", prefs().getString("City", ""));
        assertNull(prefs().getString("Suburb", null));
    }

    @Test
    public void anotherCityOrProvinceMovesTheMarkerToTheNewPick() throws Exception {
        // With real selection each pick calls the listener once, so the newest marker always
        // belongs to the last pick.
        onePickOneCall();
        AppDriver.loadReferenceData();
        SetLocationScreen screen = Robolectric.buildActivity(SetLocationScreen.class).setup().get();
        GoogleMap map = mapOf(screen, R.id.sls_fMap);
        choose(screen, R.id.sls_spProvince, "Gauteng");
        choose(screen, R.id.sls_spCity, "Johannesburg");
        choose(screen, R.id.sls_spSuburb, "Rosebank");

        choose(screen, R.id.sls_spCity, "Pretoria");
        // A city change moves the marker to the city even though a suburb had been picked before.
        assertAt(SeedPlacesGeocoder.place("Pretoria"), map);
        choose(screen, R.id.sls_spProvince, "Western Cape");
        assertAt(SeedPlacesGeocoder.place("Western Cape"), map);
    }

    @Test
    public void lastKnownPositionPreselectsItsProvince() throws Exception {
        AppDriver.loadReferenceData();
        // The fix must exist before the screen is built, because the screen reads it as it starts.
        deviceNearDurban();

        SetLocationScreen screen = Robolectric.buildActivity(SetLocationScreen.class).setup().get();
        Spinner province = screen.findViewById(R.id.sls_spProvince);
        // Polled, since the province is picked from the fix only after the screen has started.
        AppDriver.waitUntil("the province", () -> "KwaZulu-Natal".equals(((KeyValue) province.getSelectedItem()).getName()));
        assertTrue(names(screen, R.id.sls_spCity).contains("Durban"));
    }

    @Test
    public void lastKnownPositionSelectsItsCityAndSuburbAndKeepsTheMarkerThere() throws Exception {
        onePickOneCall();
        AppDriver.loadReferenceData();
        deviceNearDurban();
        // Cleared after loading, so a failure message lists only the places this screen geocoded.
        SeedPlacesGeocoder.ASKED.clear();

        SetLocationScreen screen = Robolectric.buildActivity(SetLocationScreen.class).setup().get();
        GoogleMap map = mapOf(screen, R.id.sls_fMap);
        Spinner suburb = screen.findViewById(R.id.sls_spSuburb);
        AppDriver.waitUntil("the suburb", () -> suburb.getSelectedItem() != null
                && "Umhlanga".equals(((KeyValue) suburb.getSelectedItem()).getName()));
        assertEquals("Durban", ((KeyValue) ((Spinner) screen.findViewById(R.id.sls_spCity)).getSelectedItem()).getName());
        LatLng marker = map.getMarkers().get(map.getMarkers().size() - 1).getPosition();
        // The marker must stay on the device's own fix (-29.72, 31.08) rather than move to the
        // suburb's geocoded point.
        assertEquals("geocoded " + SeedPlacesGeocoder.ASKED, -29.72, marker.latitude, 1e-9);
        assertEquals(31.08, marker.longitude, 1e-9);
    }

    @Test
    public void leavingTheScreenStopsTheGpsUpdates() throws Exception {
        AppDriver.loadReferenceData();
        LocationManager locations = deviceNearDurban();
        ActivityController<SetLocationScreen> controller = Robolectric.buildActivity(SetLocationScreen.class).setup();
        mapOf(controller.get(), R.id.sls_fMap);
        // Exactly one update listener is registered once the map is ready.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        controller.get().findViewById(R.id.sls_llSetLocationSaveContainer).performClick();
        // The full lifecycle down to destroy must leave no update listener behind.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void unhappyFeedbackAfterPostingReturnsToThatAdvertAndHappyOpensTheStore() throws Exception {
        Advert advert = new Advert();
        advert.setId("108");
        // The advert carries only its id, under the "advert" extra.
        Intent posted = new Intent(RuntimeEnvironment.getApplication(), PostAdvertSuccessScreen.class).putExtra("advert", advert);
        PostAdvertSuccessScreen success = Robolectric.buildActivity(PostAdvertSuccessScreen.class, posted).setup().get();

        success.findViewById(R.id.pass_bFeedback).performClick();
        // The unhappy choice opens FeedbackScreen with the advert's id under "advert_id".
        feedbackOption(success, R.id.fodf_llUnhappy).performClick();
        Intent feedback = AppDriver.nextStartedActivity();
        assertEquals("108", feedback.getStringExtra("advert_id"));
        FeedbackScreen screen = Robolectric.buildActivity(FeedbackScreen.class, feedback).setup().get();
        // Saving feedback returns to the details of that same advert.
        screen.findViewById(R.id.pags_ibFeedbackSave).performClick();
        Intent details = AppDriver.nextStartedActivity();
        assertEquals(AdvertDetailsScreen.class.getName(), details.getComponent().getClassName());
        assertEquals("108", details.getStringExtra("advert_id"));

        // The dialog found again here must still be showing after the unhappy path.
        feedbackOption(success, R.id.fodf_llHappy).performClick();
        Intent store = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The happy choice opens a store listing whose URL ends with this app's package name.
        assertTrue(store.getData().toString().endsWith("details?id=" + success.getPackageName()));
    }

    @Test
    public void feedbackWithoutAdvertAndLeavingPostingWithoutAdvertOpenSearch() throws Exception {
        AppDriver.loadReferenceData();
        PostAdvertSuccessScreen success = Robolectric.buildActivity(PostAdvertSuccessScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), PostAdvertSuccessScreen.class).putExtra("advert_state", (java.io.Serializable) null)).setup().get();
        success.findViewById(R.id.pass_bFeedback).performClick();
        feedbackOption(success, R.id.fodf_llUnhappy).performClick();
        FeedbackScreen feedback = Robolectric.buildActivity(FeedbackScreen.class, AppDriver.nextStartedActivity()).setup().get();
        feedback.findViewById(R.id.pags_ibFeedbackSave).performClick();
        assertOpensSearch(AppDriver.nextStartedActivity());

        // Dismissing the success screen without an advert also leads to search.
        success.findViewById(R.id.pass_ibDismiss).performClick();
        assertOpensSearch(AppDriver.nextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    private static void assertOpensSearch(Intent intent) throws Exception {
        assertEquals(SearchScreen.class.getName(), intent.getComponent().getClassName());
        SearchScreen search = Robolectric.buildActivity(SearchScreen.class, intent).setup().get();
        // Ten results, because no location has been saved to filter by.
        AppDriver.waitUntil("the results", () -> "10 results".equals(String.valueOf(search.getTitle())));
    }

    private static android.view.View feedbackOption(PostAdvertSuccessScreen screen, int id) throws Exception {
        // The dialog fragment is added only after the looper runs, so the wait lasts until it and
        // its view both exist.
        AppDriver.waitUntil("the feedback options", () -> {
            FeedbackOptionsDialogFragment f = (FeedbackOptionsDialogFragment) screen.getSupportFragmentManager()
                    .findFragmentByTag("feedback_options_dialog_dialog");
            return f != null && f.getView() != null;
        });
        return screen.getSupportFragmentManager().findFragmentByTag("feedback_options_dialog_dialog").getView().findViewById(id);
    }

    private static void assertAt(double[] place, GoogleMap map) {
        // The newest marker is the last in the list.
        LatLng marker = map.getMarkers().get(map.getMarkers().size() - 1).getPosition();
        assertEquals(place[0], marker.latitude, 1e-9);
        assertEquals(place[1], marker.longitude, 1e-9);
        // Only the camera's latitude is compared.
        assertEquals(place[0], map.getCameraPosition().target.latitude, 1e-9);
    }

    /**
     * A device calls a spinner's listener once for each choice, when the spinner is laid out;
     * Robolectric by default also calls it from setSelection itself.
     */
    private static void onePickOneCall() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Location allowed, GPS on, and its last fix near Durban (the seed's Umhlanga is nearest). */
    private static LocationManager deviceNearDurban() {
        // Grants the location permission and turns the GPS provider on before setting the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location durban = new Location(LocationManager.GPS_PROVIDER);
        durban.setLatitude(-29.72);
        durban.setLongitude(31.08);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, durban);
        return locations;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE);
    }

    private static GoogleMap mapOf(SetLocationScreen screen, int fragmentId) throws Exception {
        // A one-element array lets the callback lambda store the map, since it cannot assign to a
        // local.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        AppDriver.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    private static List<String> names(SetLocationScreen screen, int spinnerId) {
        Spinner spinner = screen.findViewById(spinnerId);
        List<String> names = new ArrayList<>();
        // An adapter that is still null gives an empty list rather than an exception.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            names.add(((KeyValue) spinner.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void choose(SetLocationScreen screen, int spinnerId, String name) {
        int position = names(screen, spinnerId).indexOf(name);
        // Fails with the missing name here instead of calling setSelection with -1.
        assertFalse(name + " is not listed", position < 0);
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        // Idling runs the selection listener and any posted work, so the next spinner is filled
        // before the next choose.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
