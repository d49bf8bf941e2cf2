/*
 * Checks that every activity the app's manifest declares can be started the way its callers start
 * it, runs its layout and lives through its first server answers. The test method first builds the
 * objects the screens need: a fetched advert, a lead, search criteria, a category, a version and a
 * photo file. It then records one Start per activity in m_table, keyed by class name, and asserts
 * that the table and the manifest name the same activities. Each entry goes through start(), and
 * every failure is gathered so one run reports all broken screens at once.
 */
package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.Lead;
import lordeRio.models.SearchCriteria;
import lordeRio.models.Version;
import lordeRio.models.enums.AdvertModeEnum;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitInterfaces.IRetrofitLeads;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 5: every activity of the manifest starts as Android would start it, with the extras its
 * callers give it, inflates its layout and finds its views, and survives the first answers of the
 * server. Started logged in (as a Business package user) after the launcher has loaded the
 * reference data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensInflateTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    /** A screen, the extras its callers start it with, and a view its onCreate looks up. */
    private static final class Start {
        final Bundle extras;
        final int viewId;
        final Uri data;

        Start(Bundle extras, int viewId, Uri data) {
            this.extras = extras;
            this.viewId = viewId;
            this.data = data;
        }
    }

    /**
     * Keyed by fully qualified class name so it can be compared with the manifest's ActivityInfo
     * names. A LinkedHashMap starts the screens in the order they were added; adding a class twice
     * replaces its entry.
     */
    private final Map<String, Start> m_table = new LinkedHashMap<>();

    /**
     * Screens added through this helper never get a data Uri; only the crop entry further down
     * sets one.
     */
    private void add(Class<? extends Activity> screen, int viewId, Object... extras) {
        m_table.put(screen.getName(), new Start(bundle(extras), viewId, null));
    }

    /**
     * Reads its arguments as key, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1. A value that is neither a String nor a Parcelable,
     * such as an AdvertModeEnum constant, goes through putSerializable. A null value also falls
     * through to that branch.
     */
    private static Bundle bundle(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof String) {
                bundle.putString((String) keysAndValues[i], (String) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable((String) keysAndValues[i], (Parcelable) value);
            } else {
                bundle.putSerializable((String) keysAndValues[i], (Serializable) value);
            }
        }
        return bundle;
    }

    /** A new advert with its category picked, as SelectSectionScreen hands it to a posting form. */
    private static Advert newAdvert(String categoryId) {
        // get(0) assumes the reference data already holds this category, so the method must run
        // after AppDriver.loadReferenceData().
        Category category = Category.find(Category.class, "category_id = ?", categoryId).get(0);
        Advert advert = new Advert();
        advert.setCategory(category.getName());
        advert.setCategoryId(categoryId);
        return advert;
    }

    @Test
    public void everyDeclaredActivityStartsWithItsExtrasAndFindsItsViews() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppDriver.loadReferenceData();
        AppDriver.logIn("sales@vanwykmotors.example", "motors123");

        // The login stored its token in shared preferences; an empty string is read if no token
        // was saved.
        String bearer = "Bearer " + app.getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE).getString("token", "");
        // execute() runs the call synchronously on the test thread, so the advert is on hand
        // before any screen starts.
        Advert corolla = Settings.getRetrofit().create(IRetrofitAdverts.class).loadAdvert("101").execute().body();
        Map<String, String> leadQuery = new HashMap<>();
        leadQuery.put("leadType", "EmailLead|Message|SMS");
        leadQuery.put("page", "1");
        // Takes the first lead on page 1 of the listed lead types; the list must not be empty.
        Lead lead = Settings.getRetrofit().create(IRetrofitLeads.class).loadLeads(bearer, leadQuery).execute()
                .body().getEntities().get(0);
        SearchCriteria criteria = new SearchCriteria();
        criteria.setPageNumber(1);
        criteria.setKeyword("corolla");
        Category cars = Category.find(Category.class, "category_id = ?", "9").get(0);
        Version version = new Version();
        // shouldUpdate true with forceUpdate false gives UpdateScreen an optional update to show.
        version.setShouldUpdate(true);
        version.setForceUpdate(false);
        version.setToVersionName("1.1.0");
        version.setToBuildNumber(2);

        add(SplashScreen.class, R.id.spls_pbProgressBar);
        add(AdvertDetailsScreen.class, R.id.ads_vpImagePager, "advert_id", "101");
        add(AdvertEditScreen.class, R.id.ads_tvEditAdDetails, "advert_id", "101");
        add(AdvertMapScreen.class, R.id.ams_fMap, "advert", corolla);
        add(AdvertPreviewScreen.class, R.id.ads_tvEditSellerDetails, "advert", corolla, "name", "Van Wyk Motors");
        // Sets no layout of its own (only its subclasses are started): its content stays empty.
        add(BasePostAdvertScreen.class, 0, "advert", newAdvert("2001"));
        add(ChangePasswordScreen.class, R.id.cp_etPassword);
        add(FeedbackScreen.class, R.id.pags_ibFeedbackSave, "advert_id", "101", "advert_state", AdvertModeEnum.EDIT);
        add(ForgotPasswordScreen.class, R.id.fps_etEmail);
        add(GoogleLoginSuccessScreen.class, R.id.glss_tvEmailAddress);
        add(HomeScreen.class, R.id.hs_vpPager);
        add(LeadDetailsScreen.class, R.id.lds_tvResponderName, "lead", lead);
        add(LoginScreen.class, R.id.ls_etEmail);
        add(MyAdvertDetailsScreen.class, R.id.mads_rvRecycleView, "advert", corolla);
        add(MyAdvertsScreen.class, R.id.hs_vpPager);
        add(MyAlertsAddScreen.class, R.id.maas_etName);
        add(MyAlertsListScreen.class, R.id.mals_rvRecycleView);
        add(MyAlertsSuccessScreen.class, R.id.maass_ibDismiss);
        add(MyLeadsListScreen.class, R.id.hs_vpPager);
        add(PostAdvertCommercialScreen.class, R.id.pags_spMake, "advert", newAdvert("40"));
        add(PostAdvertFarmingScreen.class, R.id.pags_etHoursUsage, "advert", newAdvert("501"));
        add(PostAdvertGeneralScreen.class, R.id.pags_spCondition, "advert", newAdvert("2001"));
        add(PostAdvertJobsScreen.class, R.id.pags_spPaymentSchedule, "advert", newAdvert("71"));
        add(PostAdvertMotoringScreen.class, R.id.pags_etMileage, "advert", newAdvert("9"));
        // SelectSectionScreen files a property advert under 'Property' with the picked child as its sub-category.
        Advert property = newAdvert("12");
        property.setCategory("Commercial Property");
        property.setSubCategoryId("122");
        property.setSubCategory("Commercial Property");
        add(PostAdvertPropertyScreen.class, R.id.pags_spBedrooms, "advert", property);
        add(PostAdvertSellerDetailsScreen.class, R.id.pasd_etEmail, "advert", newAdvert("2001"));
        add(PostAdvertSparesScreen.class, R.id.pags_spMake, "advert", newAdvert("6001"));
        add(PostAdvertSuccessScreen.class, R.id.pass_tvMessage, "advert", corolla, "advert_state", AdvertModeEnum.NEW);
        add(RefineCategorySearchScreen.class, R.id.rcss_lvlist);
        add(RefineSearchScreen.class, R.id.rss_llFilterContainer, "back_activity", "HomeScreen");
        add(RegisterScreen.class, R.id.rs_etEmail);
        add(SearchScreen.class, R.id.ss_rvSearchResults, "search_criteria", criteria, "base_category", cars,
                "back_activity", "RefineSearchScreen");
        add(SelectSectionScreen.class, R.id.sss_lvSections, "advert", new Advert());
        add(SetLocationScreen.class, R.id.sls_spProvince);
        add(TakePhotosScreen.class, R.id.tfs_tprlTakePhotoView);
        add(UpdateProfileScreen.class, R.id.ups_etEmail);
        add(UpdateScreen.class, R.id.us_btnUpdate, "version", version);
        // android-crop's screen, as Crop.of(source, output).start() opens it from TakePhotosScreen.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // Writes a real 64x48 JPEG so the crop screen has an image it can decode from the data
        // Uri.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Keyed by a literal class name because this activity comes from a library. Its source
        // photo travels as the Intent data, and its destination goes in MediaStore.EXTRA_OUTPUT.
        m_table.put("com.soundcloud.android.crop.CropImageActivity", new Start(
                bundle(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(app.getCacheDir(), "cropped.jpg"))),
                com.soundcloud.android.crop.R.id.crop_image, Uri.fromFile(photo)));

        TreeSet<String> declared = new TreeSet<>();
        for (ActivityInfo activity : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            declared.add(activity.name);
        }
        // Both sides are TreeSets, so order plays no part. The assertion fails on any declared
        // activity that has no entry, and on any entry the manifest does not declare.
        assertEquals("the table covers the manifest", declared, new TreeSet<>(m_table.keySet()));

        StringBuilder failures = new StringBuilder();
        for (Map.Entry<String, Start> entry : m_table.entrySet()) {
            String problem = start(app, entry.getKey(), entry.getValue());
            if (problem != null) {
                // replaceAll(".*\\.", "") is greedy, so it strips everything up to the last dot;
                // "lordeRio.screens.HomeScreen" becomes "HomeScreen".
                failures.append('\n').append(entry.getKey().replaceAll(".*\\.", "")).append(": ").append(problem);
            }
        }
        // An empty string means every screen passed; otherwise the message lists one line per
        // failing screen.
        assertEquals("screens that did not start", "", failures.toString());
    }

    /** Starts one screen; null when it inflated, found its view and lived through its first requests. */
    @SuppressWarnings("unchecked")
    private static String start(Context app, String name, Start start) {
        ActivityController<? extends Activity> controller = null;
        try {
            Intent intent = new Intent().setClassName(app, name).putExtras(start.extras);
            intent.setData(start.data);
            // setup() runs create, start, postCreate, resume and visible. Any exception thrown
            // there lands in the catch below and becomes the returned message.
            controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
            Activity screen = controller.get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            // For viewId 0 the screen passes only if android.R.id.content has no children.
            if (start.viewId == 0) {
                if (content.getChildCount() != 0) {
                    return "shows a layout";
                }
            } else if (content.getChildCount() == 0 || screen.findViewById(start.viewId) == null) {
                return "view " + app.getResources().getResourceEntryName(start.viewId) + " not found";
            }
            // Lets the requests the screen sent while starting get their answers before the screen
            // is judged.
            AppDriver.runFor("the first answers", 1000);
            // SplashScreen alone may finish itself in this window; any other screen that finishes
            // counts as a failure.
            if (screen.isFinishing() && !name.equals(SplashScreen.class.getName())) {
                return "finished itself";
            }
            // Taken only on success. A screen that failed is left as it is.
            controller.pause().stop().destroy();
            return null;
        } catch (Throwable t) {
            StackTraceElement at = null;
            for (Throwable c = t; c != null && at == null; c = c.getCause()) {
                for (StackTraceElement e : c.getStackTrace()) {
                    if (e.getClassName().startsWith("lordeRio.") || e.getClassName().startsWith("com.soundcloud")) {
                        at = e;
                        break;
                    }
                }
            }
            return t + (at == null ? "" : " at " + at.getClassName().replaceAll(".*\\.", "") + ":" + at.getLineNumber());
        } finally {
            // Runs whether the screen passed or not, and empties the queue of Intents the screen
            // started so they do not pile up across screens.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // drop what the screen opened
            }
        }
    }
}
