/*
 * Each test runs the launcher through AppDriver.loadReferenceData against the ServerStandIn rule,
 * then checks the Sugar tables it filled and the intent it handed on. The second-start test loads
 * twice, with the server stopped before the second load, so reaching HomeScreen then shows that
 * the filled tables were used. The two failure tests stop the server before the splash runs, one
 * on an empty database and one with only the make/model table emptied. Both share one helper that
 * waits for the connection message and checks that no activity was started.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.orm.SugarRecord;

import lordeRio.application.R;
import lordeRio.models.Category;
import lordeRio.models.City;
import lordeRio.models.MakeModelCategory;
import lordeRio.models.Region;
import lordeRio.models.Suburb;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the launcher loads the reference data into the Sugar tables, runs the make/model chain and
 * opens HomeScreen; with the tables filled it needs no server; with no server it says so and stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    @Test
    public void freshInstallLoadsReferenceDataThenOpensHome() throws Exception {
        // loadReferenceData returns the intent the launcher started, so its target is checked here
        // without building the launcher again.
        Intent home = AppDriver.loadReferenceData();

        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // Each count must exceed one, so a table holding a single row fails.
        assertTrue(SugarRecord.count(Region.class) > 1);
        assertTrue(SugarRecord.count(City.class) > 1);
        assertTrue(SugarRecord.count(Suburb.class) > 1);
        assertTrue(SugarRecord.count(Category.class) > 1);
        assertTrue(SugarRecord.count(MakeModelCategory.class) > 1);

        // HomeScreen is built from the launcher's own intent, so it gets whatever extras that
        // intent carries.
        final HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
        // waitUntil keeps checking the visible texts, because the promoted adverts arrive only
        // after the screen has been set up.
        AppDriver.waitUntil("the promoted adverts", () ->
                AppDriver.visibleTexts(screen.getWindow().getDecorView()).contains("2019 Toyota Corolla 1.8 Prestige"));
    }

    @Test
    public void secondStartOpensHomeWithoutDownloading() throws Exception {
        AppDriver.loadReferenceData();
        // This count is taken while the server is still up, and the assertion below compares
        // against it.
        long regions = SugarRecord.count(Region.class);
        ServerStandIn.stop();

        Intent home = AppDriver.loadReferenceData();

        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // An unchanged count together with reaching HomeScreen with no server shows the second
        // load fetched nothing.
        assertEquals(regions, SugarRecord.count(Region.class));
    }

    @Test
    public void connectionLostInTheMakeAndModelChainShowsTheConnectionError() throws Exception {
        AppDriver.loadReferenceData();
        // Only the make/model table is emptied, so the splash finds the rest of its data and must
        // reach the stopped server for the make/model chain.
        SugarRecord.deleteAll(MakeModelCategory.class);
        ServerStandIn.stop();

        startedSplashShowsTheConnectionErrorAndStays();
    }

    @Test
    public void serverDownShowsTheConnectionErrorAndStays() throws Exception {
        ServerStandIn.stop();
        startedSplashShowsTheConnectionErrorAndStays();

        // The failure comes before anything is written, so Region stays empty.
        assertEquals(0, SugarRecord.count(Region.class));
    }

    /** Starts the splash and waits for its connection error; no next screen is opened. */
    private static void startedSplashShowsTheConnectionErrorAndStays() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final String error = splash.getString(R.string.network_not_available);
        AppDriver.waitUntil("the connection error", () ->
                AppDriver.visibleTexts(splash.getWindow().getDecorView()).contains(error));
        // A null next activity means the splash stays on the error instead of moving on.
        assertNull(shadowOf(splash.getApplication()).getNextStartedActivity());
    }
}
