/*
 * Robolectric tests walk the post-an-advert forms. formFor opens SelectSectionScreen with an empty
 * Advert, clicks a group and child, and starts the section form that screen launched. The form is
 * filled through fill and saved, and the Advert handed to PostAdvertSellerDetailsScreen is then
 * read from the started intent. The table-driven tests keep one row per section: group, child,
 * form class, field id and value pairs, and getter and expected value pairs checked by reflection.
 * Further tests cover the seller details' own checks and the preview screen's edit links. The
 * shared helpers start, selectItem, setText, clickChild and nextStartedIgnoringOthers come from
 * PostAdvertJobsTest.
 */
package lordeRio.screens;

import static lordeRio.screens.PostAdvertJobsTest.clickChild;
import static lordeRio.screens.PostAdvertJobsTest.nextStartedIgnoringOthers;
import static lordeRio.screens.PostAdvertJobsTest.selectItem;
import static lordeRio.screens.PostAdvertJobsTest.setText;
import static lordeRio.screens.PostAdvertJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Issue 12: the section forms (J29), each started with the advert SelectSectionScreen hands it;
 * the seller details' own checks (J30); the preview and its edit links (J31).
 */
@RunWith(RobolectricTestRunner.class)
public class PostAdvertFormsTest {

    /**
     * Used as the description on every form, so each saved advert can be checked for it.
     */
    private static final String DESCRIPTION = "Well looked after, always serviced, no damage at all.";
    private static final String PHONE_DESCRIPTION = "A phone in a good state, with charger and box included.";

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    /**
     * Runs before every test: touch mode is switched on and the reference data the forms load is
     * set up.
     */
    @Before
    public void setUp() throws Exception {
        // A device the user taps is in touch mode, where the framework's initial focus follows the target SDK
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        AppDriver.loadReferenceData();
    }

    // J29: every form fills the advert with its section's own values
    @Test
    public void eachFormPassesItsOwnValuesToSellerDetails() throws Exception {
        // Each row holds, in order, the section group, its child, the form class that child opens,
        // the field id and value pairs to fill, and the getter and value pairs expected on the
        // passed Advert.
        Object[][] rows = {
                {"Home, Garden and DIY", "Household", PostAdvertGeneralScreen.class,
                        fields(R.id.pags_spSubCategory, "Furniture", R.id.pags_etSelling, "Oak dining table",
                                R.id.pags_spIntention, "For Sale", R.id.pags_spCondition, "Used", R.id.pags_etPrice, "2500"),
                        expect("getSubCategory", "Furniture", "getTitle", "Oak dining table", "getPrice", "2500.0",
                                "getIntention", "For Sale", "getCondition", "Used")},
                {"Vehicles", "Cars", PostAdvertMotoringScreen.class,
                        fields(R.id.pags_spSubCategory, "Toyota", R.id.pags_spSubSubCategory, "Corolla",
                                R.id.pags_spVariant, "Corolla 2.0 XR", R.id.pags_spIntention, "For Sale",
                                R.id.pags_spCondition, "Used", R.id.pags_etPrice, "185000",
                                R.id.pags_etMileage, "64000", R.id.pags_etYear, "2019", R.id.pags_spColor, "Silver"),
                        expect("getSubCategoryId", "9001", "getSubSubCategoryId", "90011", "getModelVariant", "Corolla 2.0 XR",
                                "getMileage", "64000", "getYear", "2019", "getColor", "Silver", "getPrice", "185000.0",
                                "getIntention", "For Sale", "getCondition", "Used")},
                {"Property", "Holiday Accommodation", PostAdvertPropertyScreen.class,
                        fields(R.id.pags_etSelling, "Beach cottage for the holidays", R.id.pags_spIntention, "For Rent",
                                R.id.pags_etPrice, "1500", R.id.pags_spBedrooms, "3", R.id.pags_spBathrooms, "1.5",
                                R.id.pags_cbPetsAllowed, "true"),
                        expect("getSubCategoryId", "126", "getTitle", "Beach cottage for the holidays", "getPrice", "1500.0",
                                "getIntention", "For Rent", "getBedrooms", "3.0", "getBathrooms", "1.5",
                                "isPetFriendly", "true")},
                {"Jobs", "Part Time and Temporary", PostAdvertJobsScreen.class,
                        fields(R.id.pags_etSelling, "Weekend barista", R.id.pags_spPaymentSchedule, "Per Hour",
                                R.id.pags_etPaymentMin, "80", R.id.pags_etPaymentMax, "120"),
                        expect("getSubCategory", "Part Time and Temporary", "getTitle", "Weekend barista",
                                "getIntention", "Wanted", "getPaymentSchedule", "Per Hour", "getPaymentScheduleId", "4",
                                "getSalaryMin", "80", "getSalaryMax", "120")},
                {"Commercial Vehicles and Machinery", "Trucks", PostAdvertCommercialScreen.class,
                        fields(R.id.pags_spMake, "Isuzu", R.id.pags_spSubCategory, "Rigid Trucks",
                                R.id.pags_etSelling, "Isuzu FTR 850 dropside", R.id.pags_spIntention, "For Sale",
                                R.id.pags_spCondition, "Used", R.id.pags_etPrice, "420000", R.id.pags_etYear, "2016",
                                R.id.pags_etMileage, "310000", R.id.pags_etHoursUsage, "9000"),
                        expect("getMake", "Isuzu", "getSubCategoryId", "4001", "getTitle", "Isuzu FTR 850 dropside",
                                "getPrice", "420000.0", "getYear", "2016", "getMileage", "310000", "getHours", "9000",
                                "getIntention", "For Sale", "getCondition", "Used")},
                {"Farming", "Farming", PostAdvertFarmingScreen.class,
                        fields(R.id.pags_spSubCategory, "Tractors", R.id.pags_etSelling, "Tractor with front loader",
                                R.id.pags_spIntention, "For Sale", R.id.pags_spCondition, "Used", R.id.pags_etPrice, "350000",
                                R.id.pags_etHoursUsage, "4200", R.id.pags_etLandArea, "12"),
                        expect("getSubCategoryId", "501", "getTitle", "Tractor with front loader", "getPrice", "350000.0",
                                "getHours", "4200", "getLandArea", "12", "getIntention", "For Sale", "getCondition", "Used")},
                {"Spares", "Car Spares and Parts", PostAdvertSparesScreen.class,
                        fields(R.id.pags_spMake, "Toyota", R.id.pags_spSubCategory, "Batteries",
                                R.id.pags_etSelling, "Car battery, 12 V", R.id.pags_spIntention, "For Sale",
                                R.id.pags_spCondition, "New", R.id.pags_etPrice, "1200"),
                        expect("getMake", "Toyota", "getSubCategoryId", "6002", "getTitle", "Car battery, 12 V",
                                "getPrice", "1200.0", "getIntention", "For Sale", "getCondition", "New")}};

        for (Object[] row : rows) {
            // asSubclass checks that the row's class really is an Activity before formFor starts
            // it.
            Activity form = formFor((String) row[0], (String) row[1], ((Class<?>) row[2]).asSubclass(Activity.class));
            Object[] fields = (Object[]) row[3];
            // Fields come in pairs, so i steps by two: fields[i] is the view id and fields[i + 1]
            // its value.
            for (int i = 0; i < fields.length; i += 2) {
                fill(form, (Integer) fields[i], (String) fields[i + 1]);
            }
            setText(form, R.id.pags_etDescription, DESCRIPTION);
            form.findViewById(R.id.pags_tvAdvertSave).performClick();

            // Other started intents are skipped; only the intent for the seller details screen is
            // taken, and its "advert" extra is the Advert the form built.
            Advert passed = (Advert) nextStartedIgnoringOthers(PostAdvertSellerDetailsScreen.class).getSerializableExtra("advert");
            assertEquals((String) row[1], DESCRIPTION, passed.getDescription());
            Object[] expected = (Object[]) row[4];
            for (int i = 0; i < expected.length; i += 2) {
                // The getter is looked up by name and called with no arguments, so a misspelt name
                // fails with NoSuchMethodException.
                Object actual = Advert.class.getMethod((String) expected[i]).invoke(passed);
                // Values are compared as String.valueOf text, so a float price of 2500 is expected
                // as "2500.0" and a boolean as "true"; the message names the child and the getter
                // that differ.
                assertEquals(row[1] + " " + expected[i], expected[i + 1], String.valueOf(actual));
            }
        }
    }

    // J29: a category with no sub-categories hides that spinner, and the form saves without one
    @Test
    public void formsOfCategoriesWithoutSubCategoriesSave() throws Exception {
        // Each row's child is a category with no sub-categories; only the fields that category's
        // form still needs are listed.
        Object[][] rows = {
                {"Vehicles", "Classic Cars, Bikes and Custom Built", PostAdvertMotoringScreen.class,
                        fields(R.id.pags_etMileage, "120000", R.id.pags_etYear, "1972")},
                {"Farming", "Farm Spares and Parts", PostAdvertFarmingScreen.class,
                        fields(R.id.pags_etSelling, "Rebuilt tractor gearbox")},
                {"Commercial Vehicles and Machinery", "Buses", PostAdvertCommercialScreen.class,
                        fields(R.id.pags_etSelling, "Marcopolo 65-seater bus", R.id.pags_etMileage, "480000")}};
        for (Object[] row : rows) {
            Activity form = formFor((String) row[0], (String) row[1], ((Class<?>) row[2]).asSubclass(Activity.class));
            // The hidden sub-category spinner shows that the form found the category has no
            // sub-categories.
            AppDriver.waitUntil(row[1] + " without sub-categories",
                    () -> form.findViewById(R.id.pags_spSubCategory).getVisibility() == View.GONE);
            Object[] fields = (Object[]) row[3];
            for (int i = 0; i < fields.length; i += 2) {
                fill(form, (Integer) fields[i], (String) fields[i + 1]);
            }
            // The intention, price and description are the same on every row, so the save is
            // checked through the price alone.
            selectItem(form, R.id.pags_spIntention, "For Sale");
            setText(form, R.id.pags_etPrice, "95000");
            setText(form, R.id.pags_etDescription, DESCRIPTION);
            form.findViewById(R.id.pags_tvAdvertSave).performClick();

            Advert passed = (Advert) nextStartedIgnoringOthers(PostAdvertSellerDetailsScreen.class).getSerializableExtra("advert");
            // Floats are compared with a tolerance of 0.001, so 95000 typed as text must arrive as
            // 95000f.
            assertEquals((String) row[1], 95000f, passed.getPrice(), 0.001);
        }
    }

    // J29: a price of a lone decimal point is refused as no price, while typing and on save
    @Test
    public void aLonePointAsPriceIsRefused() throws Exception {
        // The fourth column is the intention to pick; the property row uses "For Rent" where the
        // others use "For Sale".
        Object[][] rows = {
                {"Home, Garden and DIY", "Household", PostAdvertGeneralScreen.class, "For Sale"},
                {"Vehicles", "Cars", PostAdvertMotoringScreen.class, "For Sale"},
                {"Property", "Holiday Accommodation", PostAdvertPropertyScreen.class, "For Rent"},
                {"Commercial Vehicles and Machinery", "Trucks", PostAdvertCommercialScreen.class, "For Sale"},
                {"Farming", "Farming", PostAdvertFarmingScreen.class, "For Sale"},
                {"Spares", "Car Spares and Parts", PostAdvertSparesScreen.class, "For Sale"}};
        for (Object[] row : rows) {
            Activity form = formFor((String) row[0], (String) row[1], ((Class<?>) row[2]).asSubclass(Activity.class));
            // A spinner adapter appears once the sub-categories have loaded, so typing starts only
            // after the form's loading finishes.
            AppDriver.waitUntil(row[1] + " sub-categories",
                    () -> ((Spinner) form.findViewById(R.id.pags_spSubCategory)).getAdapter() != null);
            selectItem(form, R.id.pags_spIntention, (String) row[3]);
            // A price of "." alone must be treated as no price at all.
            setText(form, R.id.pags_etPrice, ".");
            // The shadow's current focus is set to the view that really holds focus, so code that
            // reads the activity's focused view finds the price field.
            shadowOf(form).setCurrentFocus(form.getWindow().getDecorView().findFocus());
            form.findViewById(R.id.pags_tvAdvertSave).performClick();
            // Idling the main looper runs work the save posted, such as showing the error, before
            // the assertions.
            shadowOf(Looper.getMainLooper()).idle();

            // String.valueOf turns a missing error into the text "null", so the assertion fails
            // with a message instead of a NullPointerException.
            assertEquals((String) row[1], form.getString(R.string.err_required_field),
                    String.valueOf(((TextView) form.findViewById(R.id.pags_etPrice)).getError()));
            // The refused save must not have started seller details; any other screens started are
            // allowed.
            assertNoSellerDetailsOpened(form, (String) row[1]);
        }
    }

    // J29: Next on an untouched form, while no view holds the focus, shows its required-field messages
    @Test
    public void nextOnAnUntouchedFormWithNoFocusedViewShowsItsRequiredFields() throws Exception {
        // The Jobs form is included here even though it loads no sub-categories.
        Object[][] rows = {
                {"Home, Garden and DIY", "Household", PostAdvertGeneralScreen.class},
                {"Vehicles", "Cars", PostAdvertMotoringScreen.class},
                {"Property", "Holiday Accommodation", PostAdvertPropertyScreen.class},
                {"Jobs", "Part Time and Temporary", PostAdvertJobsScreen.class},
                {"Commercial Vehicles and Machinery", "Trucks", PostAdvertCommercialScreen.class},
                {"Farming", "Farming", PostAdvertFarmingScreen.class},
                {"Spares", "Car Spares and Parts", PostAdvertSparesScreen.class}};
        for (Object[] row : rows) {
            Activity form = formFor((String) row[0], (String) row[1], ((Class<?>) row[2]).asSubclass(Activity.class));
            // Saved once the form has loaded, as its progress dialog lets a user; Jobs loads no sub-categories
            AppDriver.waitUntil(row[1] + " sub-categories", () -> form instanceof PostAdvertJobsScreen
                    || ((Spinner) form.findViewById(R.id.pags_spSubCategory)).getAdapter() != null);
            // Clearing the shadow's focus recreates the case where no view holds focus when Next
            // is pressed.
            shadowOf(form).setCurrentFocus(null);
            form.findViewById(R.id.pags_tvAdvertSave).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Description is required on every form, so its error is the one checked on each row.
            assertEquals((String) row[1], form.getString(R.string.err_required_field),
                    String.valueOf(((TextView) form.findViewById(R.id.pags_etDescription)).getError()));
            assertNoSellerDetailsOpened(form, (String) row[1]);
        }
    }

    // J29: "Choose for me" as a car's model hides the variant, not the model, and needs no variant
    @Test
    public void motoringModelChooseForMeNeedsNoVariant() throws Exception {
        // A car form for a make with models and variants, so switching the model later can affect
        // the variant spinner.
        Activity form = formFor("Vehicles", "Cars", PostAdvertMotoringScreen.class);
        selectItem(form, R.id.pags_spSubCategory, "Toyota");
        selectItem(form, R.id.pags_spSubSubCategory, "Corolla");
        selectItem(form, R.id.pags_spVariant, "Select");     // the Corolla's variants have loaded
        // Switching the already chosen model to "Choose for me" must hide the variant spinner
        // while the model spinner stays visible.
        selectItem(form, R.id.pags_spSubSubCategory, "Choose for me");
        assertEquals(View.VISIBLE, form.findViewById(R.id.pags_spSubSubCategory).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.pags_spVariant).getVisibility());
        // "To Swop" is picked as the intention, and no price is filled before saving.
        selectItem(form, R.id.pags_spIntention, "To Swop");
        fill(form, R.id.pags_etMileage, "64000");
        fill(form, R.id.pags_etYear, "2019");
        setText(form, R.id.pags_etDescription, DESCRIPTION);
        form.findViewById(R.id.pags_tvAdvertSave).performClick();

        Advert passed = (Advert) nextStartedIgnoringOthers(PostAdvertSellerDetailsScreen.class).getSerializableExtra("advert");
        assertEquals("Toyota", passed.getSubCategory());
        // "Choose for me" is passed on as the model's own text.
        assertEquals("Choose for me", passed.getSubSubCategory());
    }

    // J29 J35: once a saved bike's model (it has no variants) is restored, a make the user picks
    // drops that model
    @Test
    public void motoringRestoredModelWithoutVariantsGivesWayToTheUsersMake() throws Exception {
        // Advert 103 is opened for editing; its details are loaded from the server before the edit
        // link is used.
        AdvertEditScreen edit = Robolectric.buildActivity(AdvertEditScreen.class,
                new Intent().putExtra("advert_id", "103")).setup().get();
        AppDriver.waitUntil("the advert", () -> "Honda Africa Twin adventure bike".equals(
                ((TextView) edit.findViewById(R.id.ads_tvAdvertTitle)).getText().toString()));
        // The edit-details link starts the motoring form, which start then builds from the
        // recorded intent.
        edit.findViewById(R.id.ads_tvEditAdDetails).performClick();
        Activity form = start(PostAdvertMotoringScreen.class);
        Spinner model = (Spinner) form.findViewById(R.id.pags_spSubSubCategory);
        // The saved model is restored into the model spinner once the form's lists have loaded.
        AppDriver.waitUntil("the saved model", () -> model.getSelectedItem() != null
                && "Africa Twin".equals(model.getSelectedItem().toString()));
        // The latest dialog closing marks the answer to the variants request.
        AppDriver.waitUntil("the variants' answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Picking "Choose for me" as the make must drop the restored model.
        selectItem(form, R.id.pags_spSubCategory, "Choose for me");
        fill(form, R.id.pags_etMileage, "21000");
        fill(form, R.id.pags_etYear, "2020");
        form.findViewById(R.id.pags_tvAdvertSave).performClick();

        Advert passed = (Advert) nextStartedIgnoringOthers(PostAdvertSellerDetailsScreen.class).getSerializableExtra("advert");
        assertEquals("Choose for me", passed.getSubCategory());
        // With the model dropped, the passed Advert carries no model id.
        assertNull(passed.getSubSubCategoryId());
    }

    // J29: after Livestock, another farming sub-category shows the intention again
    @Test
    public void farmingIntentionComesBackAfterLivestock() throws Exception {
        // A farming form, so the sub-category spinner can be switched between Livestock and
        // another choice.
        Activity form = formFor("Farming", "Farming", PostAdvertFarmingScreen.class);
        selectItem(form, R.id.pags_spSubCategory, "Livestock");
        // Livestock hides the intention spinner.
        assertEquals(View.GONE, form.findViewById(R.id.pags_spIntention).getVisibility());
        selectItem(form, R.id.pags_spSubCategory, "Tractors");
        // Any other sub-category picked after Livestock must bring the intention back, and the
        // condition with it.
        assertEquals(View.VISIBLE, form.findViewById(R.id.pags_spIntention).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.pags_spCondition).getVisibility());
    }

    // J29 J35: editing a machine's details shows its saved model
    @Test
    public void commercialFormShowsTheSavedModelWhenEditing() throws Exception {
        // Advert 116 is the seeded machine whose saved model is checked below.
        AdvertEditScreen edit = Robolectric.buildActivity(AdvertEditScreen.class,
                new Intent().putExtra("advert_id", "116")).setup().get();
        AppDriver.waitUntil("the advert", () -> "Caterpillar 320D excavator".equals(
                ((TextView) edit.findViewById(R.id.ads_tvAdvertTitle)).getText().toString()));
        edit.findViewById(R.id.ads_tvEditAdDetails).performClick();
        Activity form = start(PostAdvertCommercialScreen.class);
        Spinner model = (Spinner) form.findViewById(R.id.pags_spSubSubCategory);
        // The saved model becomes the spinner's selection once the form's lists have loaded.
        AppDriver.waitUntil("the saved model", () -> model.getSelectedItem() != null
                && "320D Excavator".equals(model.getSelectedItem().toString()));
        // The model spinner stays visible while the saved model is shown.
        assertEquals(View.VISIBLE, model.getVisibility());
    }

    // J30: an invalid email and no province are refused and nothing is posted
    @Test
    public void sellerDetailsRefuseAnInvalidEmailAndNoProvince() throws Exception {
        // The number of adverts the server holds before the attempt, compared at the end to prove
        // nothing was posted.
        int adverts = ServerStandIn.state().getAsJsonArray("adverts").size();
        PostAdvertSellerDetailsScreen seller = Robolectric.buildActivity(PostAdvertSellerDetailsScreen.class,
                new Intent().putExtra("advert", phoneAdvert())).setup().get();
        // An email without an @ sign, so it cannot pass the email check.
        setText(seller, R.id.pasd_etEmail, "thandi.example.com");
        // no view holds the focus that the error scroll clears
        shadowOf(seller).setCurrentFocus(null);
        // The post button runs the seller details checks before anything is sent to the server.
        seller.findViewById(R.id.pasd_btnPostAd).performClick();
        // Idling the main looper runs the error display work the click posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(seller.getString(R.string.err_invalid_email_field),
                String.valueOf(((TextView) seller.findViewById(R.id.pasd_etEmail)).getError()));
        // A missing province is reported in the spinner's selected view rather than through
        // setError.
        TextView province = (TextView) ((Spinner) seller.findViewById(R.id.pasd_spProvince)).getSelectedView();
        assertEquals(seller.getString(R.string.err_select_province), province.getText().toString());
        // A refused post starts no other screen.
        assertNull(shadowOf(seller).getNextStartedActivity());
        // The server still holds the same number of adverts, so nothing was posted.
        assertEquals(adverts, ServerStandIn.state().getAsJsonArray("adverts").size());
    }

    // J31: the preview shows the advert as filled in; each edit link reopens its step with that advert
    @Test
    public void previewShowsTheAdvertAndEachEditLinkReopensItsStep() throws Exception {
        PostAdvertSellerDetailsScreen seller = Robolectric.buildActivity(PostAdvertSellerDetailsScreen.class,
                new Intent().putExtra("advert", phoneAdvert())).setup().get();
        // The location is filled through the same helper PostAdvertJobsTest uses, and it gives the
        // suburb id checked at the end of this test.
        PostAdvertJobsTest.fillLocation(seller, "Gauteng", "Johannesburg", "Rosebank");
        setText(seller, R.id.pasd_etEmail, "thandi@example.com");
        setText(seller, R.id.pasd_etTelephone, "0821234567");
        setText(seller, R.id.pasd_etSellerName, "Thandi M");
        // The preview link starts AdvertPreviewScreen with the advert as filled in so far.
        seller.findViewById(R.id.pasd_tvPreviewAd).performClick();

        // The preview's intent is kept so that a fresh preview can be built from it for each edit
        // link.
        Intent previewIntent = nextStartedIgnoringOthers(AdvertPreviewScreen.class);
        AdvertPreviewScreen preview = Robolectric.buildActivity(AdvertPreviewScreen.class, previewIntent).setup().get();
        // Every visible text on the preview's window, to be searched for each expected value.
        List<String> shown = AppDriver.visibleTexts(preview.getWindow().getDecorView());
        for (String text : new String[]{"Phone for the preview", PHONE_DESCRIPTION, "thandi@example.com", "0821234567",
                "Thandi M", "Rosebank, Johannesburg, Gauteng"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Every non-digit is removed, so currency signs, spaces or separators do not matter as
        // long as the digits shown are exactly 800.
        assertEquals("800", ((TextView) preview.findViewById(R.id.ads_tvAdertPrice)).getText().toString().replaceAll("\\D", ""));

        // Each edit link's view id is paired with the screen it must start.
        Object[][] links = {
                {R.id.ads_tvEditImages, TakePhotosScreen.class},
                {R.id.ads_tvEditSellerDetails, PostAdvertSellerDetailsScreen.class},
                {R.id.ads_tvEditAdDetails, PostAdvertGeneralScreen.class},
                {R.id.ads_tvEditCategory, SelectSectionScreen.class}};
        for (Object[] link : links) {
            // A fresh preview is built for each link, so every click starts from the same advert.
            preview = Robolectric.buildActivity(AdvertPreviewScreen.class, previewIntent).setup().get();
            preview.findViewById((Integer) link[0]).performClick();
            // Builds the step the link started, so the step's own intent can be read.
            Activity step = start(((Class<?>) link[1]).asSubclass(Activity.class));
            Advert advert = (Advert) step.getIntent().getSerializableExtra("advert");
            assertEquals(link[1].toString(), "Phone for the preview", advert.getTitle());
            assertEquals(link[1].toString(), "thandi@example.com", advert.getEmail());
            // The suburb id chosen on the seller details screen must travel back with the advert
            // to every step.
            assertEquals(link[1].toString(), "1012", advert.getLocations().get(0).getSuburbId());
        }
    }

    /** An advert as the General form hands it to seller details. */
    private static Advert phoneAdvert() {
        // Holds only the category, sub-category, title, description, intention and price; email
        // and location are added on the seller details screen.
        Advert advert = new Advert();
        advert.setCategory("Mobile Devices");
        advert.setCategoryId("29");
        advert.setSubCategory("Cellphones");
        advert.setSubCategoryId("2901");
        advert.setTitle("Phone for the preview");
        advert.setDescription(PHONE_DESCRIPTION);
        advert.setIntention("For Sale");
        advert.setPrice(800f);
        return advert;
    }

    /** The section form SelectSectionScreen opens for this row, started as it starts it. */
    private static Activity formFor(String group, String child, Class<? extends Activity> form) throws Exception {
        // Starts from an empty Advert, as a new advert begins, so only the form fills its values.
        SelectSectionScreen section = Robolectric.buildActivity(SelectSectionScreen.class,
                new Intent().putExtra("advert", new Advert())).setup().get();
        // Clicking the group's child makes SelectSectionScreen start the form that belongs to that
        // child.
        clickChild(section, group, child);
        return start(form);
    }

    /** Of all the screens the form started, none is seller details. */
    private static void assertNoSellerDetailsOpened(Activity form, String row) {
        // Drains every intent the form recorded, one by one, until the queue is empty.
        for (Intent next; (next = shadowOf(form).getNextStartedActivity()) != null; ) {
            assertNotEquals(row, PostAdvertSellerDetailsScreen.class.getName(), next.getComponent().getClassName());
        }
    }

    /**
     * Returns its varargs unchanged, so the pairs in the tables above read as one named group.
     */
    private static Object[] fields(Object... idsAndValues) {
        return idsAndValues;
    }

    /**
     * Returns its varargs unchanged, so the getter and value pairs in the tables above read as one
     * named group.
     */
    private static Object[] expect(Object... gettersAndValues) {
        return gettersAndValues;
    }

    /** Picks a spinner item by its label, ticks a check box, or types into a field. */
    private static void fill(Activity form, int id, String value) throws Exception {
        // The view's own type decides how the value is applied.
        if (form.findViewById(id) instanceof Spinner) {
            selectItem(form, id, value);
        } else if (form.findViewById(id) instanceof CheckBox) {
            ((CheckBox) form.findViewById(id)).setChecked(Boolean.parseBoolean(value));
        } else {
            // Views that are neither spinners nor check boxes are treated as text fields.
            setText(form, id, value);
        }
    }
}
