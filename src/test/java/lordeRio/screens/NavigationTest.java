/*
 * Robolectric tests start HomeScreen, open its navigation drawer through the toolbar's hamburger
 * button, and check the drawer rows for a logged-out, a private and a business user. Tapping a row
 * goes through the ListView, and the next intent Robolectric recorded on the application is turned
 * into a class name, or null when nothing was started. Further checks cover the header's login
 * button for a logged-out user, logout clearing the preferences, and the bottom bar's tabs. The
 * class-level qualifier gives a screen tall enough that every drawer row is laid out as a child
 * view.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Arrays;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.testing.AppDriver;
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

/**
 * J7: the hamburger opens the drawer, whose rows depend on the user (logged out, private, business
 * package) and open their screens or run their action; the header offers login when logged out;
 * the bottom bar tabs open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // tall enough for every drawer row
public class NavigationTest {

    /**
     * The server rule wraps each test; a test that calls AppDriver.logIn relies on its seeded
     * users.
     */
    @Rule
    public final TestRule server = ServerStandIn.perTest();

    /**
     * The application whose shadow records every activity started, read by tap and by the header
     * and bottom bar checks.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** HomeScreen with its drawer opened by the toolbar's hamburger. */
    private HomeScreen homeWithOpenDrawer() throws Exception {
        // setup() runs the activity through create, start and resume, so the toolbar and drawer
        // exist when this returns.
        final HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.hs_tbToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button has no id to look up, so it is found as the ImageButton whose
            // drawable is the toolbar's navigation icon itself.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                toolbar.getChildAt(i).performClick();
            }
        }
        final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.base_dlDrawerLayout);
        // Robolectric draws no frames, so the test runs each frame's computeScroll of the slide.
        AppDriver.waitUntil("the drawer to open", () -> {
            // Each poll advances the drawer's slide by one step, since without drawn frames the
            // drawer would never finish opening.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        return home;
    }

    private ListView rows(HomeScreen home) {
        return (ListView) home.findViewById(R.id.base_lvNavMenu);
    }

    /** Taps the row with this title and returns the class of the screen it starts, or null. */
    private String tap(HomeScreen home, String title) {
        ListView rows = rows(home);
        // The index in the visible texts equals the list position only while every row is laid out
        // as a child, which the tall screen qualifier provides.
        int position = AppDriver.visibleTexts(rows).indexOf(title);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        // Takes one recorded intent off the queue; a row that starts no activity gives null.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void loggedOutDrawerOffersLoginAndOpensItsScreens() throws Exception {
        final HomeScreen home = homeWithOpenDrawer();

        assertEquals(Arrays.asList("Home", "Search", "Post an Ad", "Register"), AppDriver.visibleTexts(rows(home)));
        // Home starts nothing because the drawer is already on the home screen.
        assertNull(tap(home, "Home"));
        assertEquals(RefineSearchScreen.class.getName(), tap(home, "Search"));
        assertEquals(TakePhotosScreen.class.getName(), tap(home, "Post an Ad"));
        assertEquals(RegisterScreen.class.getName(), tap(home, "Register"));

        // The header's login button is not there straight away, so the test waits for it before
        // clicking.
        AppDriver.waitUntil("the header", () -> home.findViewById(R.id.nh_btnLogin) != null);
        home.findViewById(R.id.nh_btnLogin).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privateUsersDrawerOpensTheirScreensAndLogsOut() throws Exception {
        AppDriver.logIn("thandi@example.com", "secret123");
        HomeScreen home = homeWithOpenDrawer();

        assertEquals(Arrays.asList("Home", "Search", "Post an Ad", "My Adverts", "My Leads", "Logout"),
                AppDriver.visibleTexts(rows(home)));
        assertEquals(View.GONE, home.findViewById(R.id.nh_llLoggedOut).getVisibility());
        assertEquals(MyAdvertsScreen.class.getName(), tap(home, "My Adverts"));
        assertEquals(MyLeadsListScreen.class.getName(), tap(home, "My Leads"));

        // Logout starts HomeScreen again, and the next two checks show the preferences were
        // emptied and the current screen is finishing.
        assertEquals(HomeScreen.class.getName(), tap(home, "Logout"));
        assertTrue(app.getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(home.isFinishing());
    }

    @Test
    public void businessUsersDrawerOpensAccountScreens() throws Exception {
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");
        HomeScreen home = homeWithOpenDrawer();

        // Business users get a different order of rows and two extra account rows.
        assertEquals(Arrays.asList("Home", "My Adverts", "Post an Ad", "Search", "My Leads", "Change Password",
                "Update Profile", "Logout"), AppDriver.visibleTexts(rows(home)));
        assertEquals(ChangePasswordScreen.class.getName(), tap(home, "Change Password"));
        assertEquals(UpdateProfileScreen.class.getName(), tap(home, "Update Profile"));
    }

    @Test
    public void bottomBarTabsOpenTheirScreens() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        View bar = home.findViewById(R.id.hs_clCoordinatorLayout);

        // The bottom bar's items are found by tags equal to the R.id values bbm_search and
        // bbm_alerts, not by their view ids.
        bar.findViewWithTag(R.id.bbm_search).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(RefineSearchScreen.class.getName(), search.getComponent().getClassName());
        // The search screen is told which screen to return to through the "back_activity" extra.
        assertEquals("HomeScreen", search.getStringExtra("back_activity"));

        bar.findViewWithTag(R.id.bbm_alerts).performClick();
        assertEquals(MyAlertsListScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
