/*
 * Exercises the app's own Retrofit clients, built by Settings, against the hosts served by
 * ServerStandIn: advert search, login and user lookup, image upload, fetch and delete, and the
 * update check. setUp hands the Robolectric application to Settings.construct so that getRetrofit,
 * getImagesRetrofit and getUpdateRetrofit return clients that are already configured. Every call
 * uses execute(), so each response is complete before its assertions run, and each test reads
 * status codes and bodies straight from the Response.
 */
package lordeRio.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lordeRio.models.AccessToken;
import lordeRio.models.Advert;
import lordeRio.models.SearchCriteria;
import lordeRio.models.User;
import lordeRio.models.Version;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitInterfaces.IRetrofitImages;
import lordeRio.retrofitInterfaces.IRetrofitUpdate;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.SearchResults;
import lordeRio.testing.ServerStandIn;
import lordeRio.tools.Utils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

/**
 * The app's own Retrofit clients (Settings, as the app configures them at start) against the three
 * hosts of the server stand-in: the classifieds API, the image host and the update service.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInHostsTest {

    /**
     * The rule gives each test its own server state, so an upload, delete or login in one test
     * cannot change what another test sees.
     */
    @Rule
    public final TestRule server = ServerStandIn.perTest();

    private android.app.Application m_app;

    @Before
    public void setUp() throws Exception {
        m_app = RuntimeEnvironment.getApplication();
        // This must run before any Settings.get...Retrofit call, because every test creates its
        // interface from those builders.
        Settings.construct(m_app);
    }

    /**
     * The ids are sorted because the tests do not assert the server's order, so comparing sorted
     * lists keeps the checks independent of it; for example, results 115 then 101 become ["101",
     * "115"].
     */
    private static List<String> ids(SearchResults results) {
        List<String> ids = new ArrayList<>();
        for (Advert advert : results.getAds()) {
            ids.add(advert.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void apiSearchFiltersByKeywordAndState() throws Exception {
        IRetrofitAdverts adverts = Settings.getRetrofit().create(IRetrofitAdverts.class);
        SearchCriteria criteria = new SearchCriteria();
        criteria.setPageNumber(1);
        criteria.setKeyword("van wyk");

        // No state is set on this first search, yet it leaves out 103, which only the Inactive
        // search below returns.
        SearchResults active = adverts.searchAdverts(criteria.toHashMap()).execute().body();
        assertEquals(5, active.getTotal());
        assertEquals(java.util.Arrays.asList("101", "102", "112", "115", "116"), ids(active));

        criteria.setState("Inactive");
        SearchResults inactive = adverts.searchAdverts(criteria.toHashMap()).execute().body();
        assertEquals(1, inactive.getTotal());
        assertEquals(Collections.singletonList("103"), ids(inactive));

        // A page holds resultsPerPage adverts; the total still counts every match.
        criteria.setState("Active");
        // Worked example: 5 matches at 2 per page give pages of 2, 2 and 1, so page 3 holds one
        // advert while the total stays 5.
        criteria.setResultsPerPage(2);
        criteria.setPageNumber(3);
        SearchResults lastPage = adverts.searchAdverts(criteria.toHashMap()).execute().body();
        assertEquals(5, lastPage.getTotal());
        assertEquals(1, lastPage.getAds().size());
    }

    @Test
    public void apiLoginRefusesAWrongPasswordAndIssuesATokenForTheRightOne() throws Exception {
        IRetrofitUsers users = Settings.getRetrofit().create(IRetrofitUsers.class);

        // Both login calls pass the same client_credentials grant type and differ only in the
        // password inside the authorization header.
        Response<AccessToken> refused = users.login(
                Utils.getAuthorizationHeader("thandi@example.com", "wrong"), "client_credentials").execute();
        assertEquals(400, refused.code());

        Response<AccessToken> accepted = users.login(
                Utils.getAuthorizationHeader("thandi@example.com", "secret123"), "client_credentials").execute();
        assertEquals(200, accepted.code());
        String token = accepted.body().getAccessToken();
        assertFalse(token.isEmpty());
        assertTrue(accepted.body().getExpires() > 0);

        // The token goes back as a Bearer header, and loadUser resolving it to the same email
        // shows that the token identifies that user.
        User user = users.loadUser("Bearer " + token).execute().body();
        assertEquals("thandi@example.com", user.getEmail());
    }

    @Test
    public void imageHostServesBackTheUploadedBytes() throws Exception {
        IRetrofitImages images = Settings.getImagesRetrofit().create(IRetrofitImages.class);
        byte[] jpeg = new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        Map<String, RequestBody> parts = new HashMap<>();
        // The key carries a quote so that, once it is written into the part header as name="key",
        // it closes the name and adds a filename parameter for tst.jpg.
        parts.put("image\"; filename=\"tst.jpg", RequestBody.create(MediaType.parse("image/jpg"), jpeg));

        Response<ArrayList<String>> uploaded = images.uploadImage(parts, "owner-guid-1").execute();
        assertEquals(200, uploaded.code());
        assertEquals(1, uploaded.body().size());
        String url = uploaded.body().get(0);
        // The URL must contain the owner guid passed to uploadImage, with the image's id as the
        // last path segment.
        assertTrue(url, url.startsWith("https://images2.classifieds.example/api/storage/owner-guid-1/images/"));

        // Fetching the returned URL through the same client must give back exactly the bytes that
        // were uploaded.
        assertArrayEquals(jpeg, images.getImageDetails(url).execute().body().bytes());

        // The app's delete names the owner and the image; the image is gone after it.
        assertEquals(200, images.deleteImage("owner-guid-1", url.substring(url.lastIndexOf('/') + 1)).execute().code());
        assertEquals(404, images.getImageDetails(url).execute().code());
    }

    @Test
    public void updateServiceTellsAnOldVersionToUpdateAndTheLatestNot() throws Exception {
        IRetrofitUpdate update = Settings.getUpdateRetrofit().create(IRetrofitUpdate.class);
        // The name, versionName and versionCode come from Robolectric's package manager, so the
        // second query reports whatever the build itself declares.
        PackageInfo installed = m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), 0);
        String guid = m_app.getString(R.string.app_guid);

        // Version "1.0" with code 1 is below the latest, so the server reports an update to 1.1.0.
        Version old = update.getUpdateAvailable(guid, installed.packageName, "1.0", 1).execute().body();
        assertTrue(old.getShouldUpdate());
        assertEquals("1.1.0", old.getToVersionName());

        Version latest = update.getUpdateAvailable(guid, installed.packageName, installed.versionName,
                installed.versionCode).execute().body();
        assertFalse(latest.getShouldUpdate());
        assertFalse(latest.getForceUpdate());
    }
}
