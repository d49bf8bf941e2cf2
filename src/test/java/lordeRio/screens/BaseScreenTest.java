/*
 * A HomeScreen built after the launcher's reference data stands in for BaseScreen, and each test
 * calls the session and category methods every screen inherits. The session test logs in through
 * AppDriver and reads back the id, package and token. It proves the kept token works against the
 * users endpoint, then logs out and checks every value is reset and the restart clears the task.
 * The category test runs a table of ids and names through three lookups, then probes an unknown id
 * and a null name.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import lordeRio.application.Settings;
import lordeRio.models.Category;
import lordeRio.models.User;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * BaseScreen's session, as every screen reads it, and the category lookups the posting and details
 * screens pick their section with; on a real HomeScreen over the reference data from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    /**
     * Built once per test after the tables are filled, so the lookups read real rows.
     */
    private HomeScreen m_screen;

    @Before
    public void setUp() throws Exception {
        // Must run before the screen is built, because the category lookups read the tables this
        // fills.
        AppDriver.loadReferenceData();
        m_screen = Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    @Test
    public void sessionKeepsTheLoggedInUserUntilLogout() throws Exception {
        assertFalse(m_screen.isUserLoggedIn());
        // Logged out, the getters give empty strings rather than null, which these equality checks
        // would reject.
        assertEquals("", m_screen.getUserToken());
        assertEquals("", m_screen.getCurrentUserId());

        AppDriver.logIn("sales@vanwykmotors.example", "motors123");

        assertTrue(m_screen.isUserLoggedIn());
        assertEquals("2", m_screen.getCurrentUserId());
        assertEquals("Business Gold", m_screen.getPackageType());
        // Screens send the kept token as a bearer token.
        User profile = Settings.getRetrofit().create(IRetrofitUsers.class)
                .loadUser("Bearer " + m_screen.getUserToken()).execute().body();
        // The profile returned for the kept token must be the account that logged in.
        assertEquals("sales@vanwykmotors.example", profile.getEmail());

        // The first argument names the screen to restart at, as the intent checked below shows.
        m_screen.logout("LoginScreen", null);

        assertFalse(m_screen.isUserLoggedIn());
        assertEquals("", m_screen.getUserToken());
        assertEquals("", m_screen.getCurrentUserId());
        assertEquals("", m_screen.getPackageType());
        Intent restart = AppDriver.nextStartedActivity();
        assertEquals(LoginScreen.class.getName(), restart.getComponent().getClassName());
        // Only the CLEAR_TASK bit is tested, so other flags may also be set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout also finishes the current screen.
        assertTrue(m_screen.isFinishing());
    }

    @Test
    public void categoriesOfEverySectionTypeMapToTheirSection() {
        // {category id (a sub- or sub-sub-category where the seed has one), its name, section, type}
        String[][] cases = {
                {"1103", "Campers", Category.MOTORING, "Motoring"},
                {"13", "Houses and Flats to Rent", Category.PROPERTY, "Property"},
                {"73", "Formal", Category.JOBS, "Jobs"},
                {"2001", "Furniture", Category.CHOOSE_FOR_ME, "General"},
                {"4201", "Flatbed Trailers", Category.COMMERCIAL, "Commercial"},
                {"5021", "Cattle", Category.FARMING, "Farming"},
                {"6001", "Engine Parts", Category.SPARES, "Spares"},
        };
        // Each case checks the section by id, the section by name and the type by id; the
        // assertion message is the id or name, so a failure shows which case broke.
        for (String[] c : cases) {
            assertEquals(c[0], c[2], m_screen.getBaseCategoryById(c[0]));
            assertEquals(c[1], c[2], m_screen.getBaseCategory(c[1]));
            assertEquals(c[0], c[3], m_screen.getCategoryTypeById(c[0]));
        }

        // Unknown input falls back differently: both section lookups give CHOOSE_FOR_ME, while the
        // type lookup gives an empty string.
        assertEquals(Category.CHOOSE_FOR_ME, m_screen.getBaseCategoryById("999999"));
        assertEquals(Category.CHOOSE_FOR_ME, m_screen.getBaseCategory(null));
        assertEquals("", m_screen.getCategoryTypeById("999999"));
    }
}
