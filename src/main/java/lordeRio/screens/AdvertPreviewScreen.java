/*
 * Shows a read-only preview of an advert being posted, built from the Advert passed in the
 * launching intent. onCreate finds every view and attaches the four edit-link listeners, then
 * initScreen reads the extras, sets up the toolbar and calls initView. initView fills the price,
 * text, image pager and contact fields, and appends label and value rows through addRow according
 * to the advert's base category. The advert is held in m_advert. Each edit link and the back
 * button start a posting screen with that advert in the advert extra, then finish this activity so
 * the preview does not stay on the back stack.
 */
package lordeRio.screens;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lordeRio.adapters.AdvertImagesPagerAdapter;
import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.models.AdvertImage;
import lordeRio.models.Location;
import lordeRio.tools.GlideImageLoader;
import lordeRio.ui.NumericPageIndicator;

/**
 * The fields m_toolbar, m_coordinatorLayout and fragmentManager, and the category lookups used
 * below, are not declared here and come from BaseScreen or its ancestors.
 */
public class AdvertPreviewScreen extends BaseScreen {

    /**
     * Read from the advert extra in initScreen and null before that; it is the object handed on to
     * whichever posting screen the user opens next.
     */
    private Advert m_advert;
    /**
     * Both are read from the name and location extras in initScreen, and are null when the extra
     * is absent.
     */
    private String m_name;
    private String m_location;

    // Controls

    private ActionBar m_actionBar;

    /**
     * Assigned in initView only when the advert has five or fewer photos; otherwise it stays null
     * and the numeric indicator is used instead.
     */
    private CirclePageIndicator m_cpiPageIndicator;

    private TextView m_tvAdvertPrice;
    private TextView m_tvAdvertDescription;
    private TextView m_tvUsername;
    private TextView m_tvAddress;
    private TextView m_tvAdvertTitle;
    private TextView m_tvIntention;
    private TextView m_tvSubCategory;
    private TextView m_tvCategory;
    private TextView m_tvEmail;
    private TextView m_tvTelephone;

    private TextView m_tvBedrooms;
    private TextView m_tvBathrooms;
    private TextView m_tvFurnished;
    private TextView m_tvPetFriendly;
    private TextView m_tvFloorArea;

    private TextView m_tvEditImages;
    private TextView m_tvEditSellerDetails;
    private TextView m_tvEditAdDetails;
    private TextView m_tvEditCategory;


    private LinearLayout m_llActiveAdContainer;
    private LinearLayout m_llInactiveAdContainer;
    private LinearLayout m_llFormContainer;

    private ImageView m_ivSourcedFromAutomart;

    private TableLayout m_tlPropertyDetails;

    private FloatingActionButton m_fabInactiveAdvert;
    private FloatingActionButton m_fabActiveAdvert;



    private ViewPager m_vpImagePager;
    /**
     * Assigned in initView only when the advert has more than five photos, so it is null in the
     * other case.
     */
    private NumericPageIndicator m_npiPageIndicator;
    private GlideImageLoader m_imageLoader;

    // Magic variables

    private final int AUTOMART_SOURCE = 5;
    private final int JOBMAIL_SOURCE = 13;
    private final String SHARE = "Share";
    private final String SMS = "SMS";

    /**
     * Opens the photo step with the advert plus a from extra of AdvertPreview, which is the only
     * extra that differs from the other edit links, then finishes this screen.
     */
    private View.OnClickListener m_tvEditImagesOnClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent i = new Intent(AdvertPreviewScreen.this, TakePhotosScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            bundle.putSerializable("from", "AdvertPreview");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    };

    /**
     * Returns to the seller details form carrying the current advert, then finishes this screen.
     */
    private View.OnClickListener m_tvEditSellerDetailsOnClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent i = new Intent(AdvertPreviewScreen.this, PostAdvertSellerDetailsScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    };

    /**
     * Chooses the details form that matches the advert's base category, so the user edits the same
     * fields this preview shows.
     */
    private View.OnClickListener m_tvEditAdDetailsOnClickListener = new View.OnClickListener(){
        public void onClick(View v){

            String baseCategory = getBaseCategory(m_advert.getCategory());
            String type = getCategoryTypeById(m_advert.getCategoryId());

            if(!type.isEmpty()) {
                // A Trailers category under a Commercial or Commercial Vehicles and Machinery type
                // is sent to the commercial form even when its base category resolves to something
                // else. For example, a trailer advert whose type is Commercial opens
                // PostAdvertCommercialScreen.
                if ((type.equals("Commercial Vehicles and Machinery") || type.equals("Commercial")) && m_advert.getCategory().equals("Trailers"))
                    baseCategory = "Commercial Vehicles and Machinery";
            }

            // The general form is the fallback; it is kept for any base category that matches none
            // of the names checked below.
            Intent i = new Intent(AdvertPreviewScreen.this, PostAdvertGeneralScreen.class);

            // Only the seven base category names below are mapped to their own form; the general
            // sections keep the general form.
            if (baseCategory.equals("Commercial Vehicles and Machinery"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertCommercialScreen.class);
            else if (baseCategory.equals("Farming"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertFarmingScreen.class);
            else if (baseCategory.equals("Choose for me"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertGeneralScreen.class);
            else if (baseCategory.equals("Jobs"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertJobsScreen.class);
            else if (baseCategory.equals("Vehicles"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertMotoringScreen.class);
            else if (baseCategory.equals("Property"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertPropertyScreen.class);
            else if (baseCategory.equals("Spares"))
                i = new Intent(AdvertPreviewScreen.this, PostAdvertSparesScreen.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    };

    /**
     * Sends the user back to section selection with the current advert, then finishes this screen.
     */
    private View.OnClickListener m_tvEditCategoryOnClickListener = new View.OnClickListener(){
        public void onClick(View v){
            Intent i = new Intent(AdvertPreviewScreen.this, SelectSectionScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    };

    /**
     * Every cast below must match the view type declared under that id in
     * activity_advert_preview_screen, or the cast fails at runtime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert_preview_screen);

        m_tvAdvertPrice = (TextView) findViewById(R.id.ads_tvAdertPrice);
        m_tvAdvertDescription = (TextView) findViewById(R.id.ads_tvAdvertDescription);
        m_tvAdvertTitle = (TextView) findViewById(R.id.ads_tvAdvertTitle);
        m_tvAddress = (TextView) findViewById(R.id.ads_tvAddress);
        m_tvUsername = (TextView) findViewById(R.id.ads_tvUsername);
        m_vpImagePager = (ViewPager) findViewById(R.id.ads_vpImagePager);
        m_llFormContainer = (LinearLayout) findViewById(R.id.ads_llAdvertDescription);
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ads_clCoordinatorLayout);

        m_tlPropertyDetails = (TableLayout) findViewById(R.id.ads_tlPropertyDetails);
        m_tvBedrooms = (TextView) findViewById(R.id.ads_tvBedrooms);
        m_tvBathrooms = (TextView) findViewById(R.id.ads_tvBathrooms);
        m_tvFurnished = (TextView) findViewById(R.id.ads_tvFurnished);
        m_tvPetFriendly = (TextView) findViewById(R.id.ads_tvPetFriendly);
        m_tvFloorArea = (TextView) findViewById(R.id.ads_tvFloorArea);

        m_ivSourcedFromAutomart = (ImageView) findViewById(R.id.ads_ivSourcedFromAutomart);
        m_fabInactiveAdvert = (FloatingActionButton) findViewById(R.id.ads_fabInactiveAdvert);
        m_fabActiveAdvert = (FloatingActionButton) findViewById(R.id.ads_fabActiveAdvert);

        m_llActiveAdContainer = (LinearLayout) findViewById(R.id.ads_llActiveAdContainer);
        m_llInactiveAdContainer = (LinearLayout) findViewById(R.id.ads_llInactiveAdContainer);

        m_tvEmail = (TextView) findViewById(R.id.ads_tvEmail);
        m_tvTelephone = (TextView) findViewById(R.id.ads_tvTelephone);

        m_tvEditImages = (TextView) findViewById(R.id.ads_tvEditImages);
        m_tvEditSellerDetails = (TextView) findViewById(R.id.ads_tvEditSellerDetails);
        m_tvEditAdDetails = (TextView) findViewById(R.id.ads_tvEditAdDetails);
        m_tvEditCategory = (TextView) findViewById(R.id.ads_tvEditCategory);

        m_tvSubCategory = (TextView) findViewById(R.id.ads_tvSubCategory);
        m_tvCategory = (TextView) findViewById(R.id.ads_tvCategory);
        m_tvIntention = (TextView) findViewById(R.id.ads_tvIntention);

        // The listeners read m_advert only when clicked, so attaching them before initScreen has
        // set m_advert is fine.
        m_tvEditImages.setOnClickListener(m_tvEditImagesOnClickListener);
        m_tvEditSellerDetails.setOnClickListener(m_tvEditSellerDetailsOnClickListener);
        m_tvEditAdDetails.setOnClickListener(m_tvEditAdDetailsOnClickListener);
        m_tvEditCategory.setOnClickListener(m_tvEditCategoryOnClickListener);

        fragmentManager = getSupportFragmentManager();
        // Runs last because initView writes into every view found above.
        initScreen();
    }

    private void initScreen()
    {
        // Extract the variables passed in the intent.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // With no extras the toolbar is not set up, m_actionBar stays null and every field keeps
        // its layout default.
        if (bundle != null)
        {
            initializeToolBar();

            // A missing advert extra leaves m_advert null; the toolbar is still set up, but no
            // title or fields are filled.
            m_advert = (Advert) bundle.getSerializable("advert");
            m_location = bundle.getString("location");
            m_name = bundle.getString("name");

            // Set the title
            if(m_advert != null){
                m_actionBar.setTitle(m_advert.getTitle());
                // Initialize the view and the fields
                initView(m_advert);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes forward to the seller details form with the advert rather than to the previous
        // activity, and finish removes this preview.
        Intent i = new Intent(this, PostAdvertSellerDetailsScreen.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("advert", m_advert);
        i.putExtras(bundle);
        startActivity(i);
        finish();
    }

    /**
     * Must run before m_actionBar is used, because it assigns that field. Scroll flags of 0 keep
     * the toolbar fixed instead of scrolling away with the content.
     */
    private void initializeToolBar()
    {
        // Set the m_toolbar
        m_toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        ((AppBarLayout.LayoutParams) m_toolbar.getLayoutParams()).setScrollFlags(0);
        setSupportActionBar(m_toolbar);

        m_actionBar = getSupportActionBar();
        if (m_actionBar == null) {
            // Fails fast when the layout has no app_toolbar wired as the support action bar, since
            // the title cannot be set without one.
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        m_actionBar.setDisplayShowTitleEnabled(true);
        m_actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called from initScreen with m_advert, so advert and m_advert are the same object here. Rows
     * are only ever appended to the dynamic details table, so calling this again would add the
     * rows a second time.
     */
    private void initView(Advert advert)
    {
        // Collect the paths of the advert's image files that exist on the device
        ArrayList<String> imageList = new ArrayList<>();
        ArrayList<AdvertImage> advertImages = m_advert.getImages();

        if (advertImages != null ) {

            for (int i = 0; i < advertImages.size(); i++) {

                String image = advertImages.get(i).getImage();

                if (image != null) {

                    File imgFile = new File(image);

                    // Images whose path is null or whose file is not on the device are dropped
                    // without notice, so the pager can hold fewer pages than the advert has
                    // images.
                    if (imgFile.exists()) {
                        imageList.add(imgFile.getAbsolutePath());
                    }
                }
            }
        }

        // Display pricing if available
        if (!advert.getFormattedPrice().equals("R0") && !advert.getFormattedPrice().equals(""))
        {
            // Reached only when the formatted price is neither R0 nor empty; otherwise the price
            // view is removed from the layout. The price is narrowed to float before being widened
            // back to double.
            double amount = advert.getPrice().floatValue();
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "ZA"));
            // With no fraction digits the en_ZA currency formatter rounds half-even, so a price of
            // 1500.75 is shown as 1501 with the rand symbol.
            currencyFormatter.setMaximumFractionDigits(0);

            m_tvAdvertPrice.setText(currencyFormatter.format(amount));
        }
        else
        {
            // GONE rather than INVISIBLE, so the layout closes the gap the price would take.
            m_tvAdvertPrice.setVisibility(View.GONE);
        }

        // The intention is hidden whenever it is null or empty.
        if(m_advert.getIntention() !=null  &&  !m_advert.getIntention().isEmpty())
            m_tvIntention.setText(m_advert.getIntention());
        else
            m_tvIntention.setVisibility(View.GONE);

        String adText = advert.getDescription();
        // The description is stored as HTML, so tags in it are rendered as styled text instead of
        // being shown literally.
        m_tvAdvertDescription.setText(Html.fromHtml(adText));

        m_tvAdvertTitle.setText(advert.getTitle());

        m_tvEmail.setText(m_advert.getEmail());
        m_tvTelephone.setText(m_advert.getCell());

        m_tvSubCategory.setText(m_advert.getSubCategory());
        m_tvCategory.setText(m_advert.getCategory());

        m_vpImagePager = (ViewPager) findViewById(R.id.ads_vpImagePager);

        // The adapter receives only the existing absolute paths collected above.
        AdvertImagesPagerAdapter advertImagesPagerAdapter = new AdvertImagesPagerAdapter(this, imageList);
        m_vpImagePager.setAdapter(advertImagesPagerAdapter);

        // The photo count, not the pager's page count, picks the indicator. Six photos give the
        // numeric indicator, and five or fewer give the circle indicator; only the chosen one is
        // made visible.
        if (advert.getPhotos(false).size() > 5) {
            m_npiPageIndicator = (NumericPageIndicator) findViewById(R.id.ads_npiPageIndicator);
            m_npiPageIndicator.setShowStartEndButtons(false);
            m_npiPageIndicator.setShowChangePageButtons(false);
            m_npiPageIndicator.setViewPager(m_vpImagePager, 0);
            m_npiPageIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            m_cpiPageIndicator = (CirclePageIndicator) findViewById(R.id.ads_cpiPageIndicator);
            m_cpiPageIndicator.setViewPager(m_vpImagePager, 0);
            m_cpiPageIndicator.setVisibility(View.VISIBLE);
        }

        m_tvUsername.setText(m_advert.getSeller());

        // Joins suburb, city and region with commas, skipping null parts. A suburb of Sea Point, a
        // null city and a region of Western Cape give "Sea Point, Western Cape". When every part
        // is null the address view keeps its layout text.
        String address = "";

        if(m_advert.getLocations() != null && m_advert.getLocations().size() > 0) {

            // Only the first location is shown, even when the advert has several.
            Location loc = m_advert.getLocations().get(0);

            if(loc != null){
                if(loc.getSuburb() != null)
                    address = loc.getSuburb();

                if(loc.getCity() != null){
                    if(!address.isEmpty())
                        address+=", ";
                    address+=loc.getCity();
                }

                if(loc.getRegion() != null){
                    if(!address.isEmpty())
                        address+=", ";
                    address+=loc.getRegion();
                }
            }
        }

        if(!address.isEmpty())
            m_tvAddress.setText(address);

        // This base category, looked up by category id, decides which detail rows are added below.
        String baseCategory = getBaseCategoryById(m_advert.getCategoryId());
        String sectionCategory = "";

        // The subcategory and sub-subcategory are joined with a dash, for example "Houses - For
        // Sale". A sub-subcategory on its own is ignored, because it is only appended when a
        // subcategory exists.
        if(m_advert.getSubCategory() != null && !m_advert.getSubCategory().isEmpty()){
            sectionCategory = m_advert.getSubCategory();

            if(m_advert.getSubSubCategory() != null && !m_advert.getSubSubCategory().isEmpty())
                sectionCategory = sectionCategory + " - " + m_advert.getSubSubCategory();
        }

        String dateUpdated = "";

        // Neither format is given a locale, so month abbreviations follow the device's default
        // locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ndf = new SimpleDateFormat("d MMM yyyy");

        // Only the part before T is parsed, so a timestamp such as yyyy-MM-ddTHH:mm:ss becomes
        // day, short month name and year. When parsing fails the stack trace is printed and
        // dateUpdated stays empty.
        if(m_advert.getDateUpdated() != null && !m_advert.getDateUpdated().isEmpty())
        {
            String[] separated = m_advert.getDateUpdated().split("T");

            if(separated.length > 0) {
                try {
                    Date date = df.parse(separated[0]);
                    dateUpdated = ndf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }

        // Commercial adverts get the same rows, in the same order, as the Vehicles branch below.
        if(baseCategory.equals("Commercial Vehicles and Machinery")){

            String makeModel = "";

            if(m_advert.getMake() != null && !m_advert.getMake().isEmpty())
                makeModel = m_advert.getMake();

                // This variant check runs whether or not a make was found, so a variant with no
                // make becomes the whole Make row.
                if(m_advert.getModelVariant()!= null && !m_advert.getModelVariant().isEmpty()){
                    if(!makeModel.isEmpty())
                        makeModel+=" ";

                    makeModel += m_advert.getModelVariant();
                }

            if(!makeModel.isEmpty())
                addRow("Make:", makeModel, null);

            if(m_advert.getCondition() != null && !m_advert.getCondition().isEmpty())
                addRow("Condition:", m_advert.getCondition(), null);

            if(m_advert.getFuelType() != null && !m_advert.getFuelType().isEmpty())
                addRow("Fuel Type:", m_advert.getFuelType(), null);

            if(m_advert.getTransmission() != null && !m_advert.getTransmission().isEmpty())
                addRow("Transmission:", m_advert.getTransmission(), null);

            if(m_advert.getColor() != null && !m_advert.getColor().isEmpty())
                addRow("Colour:", m_advert.getColor(), null);

            if(m_advert.getMileage() != null && !m_advert.getMileage().isEmpty())
                addRow("Mileage:", m_advert.getMileage(), null);

            if(m_advert.getYear() != null && !m_advert.getYear().isEmpty())
                addRow("Year:", m_advert.getYear(), null);

        } else if(baseCategory.equals("Choose for me")){
        } else if(baseCategory.equals("Jobs")){


            if(!sectionCategory.isEmpty())
                addRow("Category:", sectionCategory, null);

            String salary = "";

            // A salary of zero or less counts as absent. Both set give "min - max", one alone is
            // shown by itself, and neither set omits the Payment row.
            if(m_advert.getSalaryMin() > 0)
                salary = String.valueOf(m_advert.getSalaryMin());

            if(m_advert.getSalaryMax() > 0){
                if(!salary.isEmpty())
                    salary+= " - ";

                salary += String.valueOf(m_advert.getSalaryMax());
            }

            if(!salary.isEmpty())
                addRow("Payment:", salary, null);

            if(m_advert.getPaymentSchedule() != null && !m_advert.getPaymentSchedule().isEmpty())
                addRow("Payment Schedule:", m_advert.getPaymentSchedule(), null);

        } else if(baseCategory.equals("Vehicles")){
            String makeModel = "";

            if(m_advert.getMake() != null && !m_advert.getMake().isEmpty())
                makeModel = m_advert.getMake();

            if(m_advert.getModelVariant()!= null && !m_advert.getModelVariant().isEmpty()){
                if(!makeModel.isEmpty())
                    makeModel+=" ";

                makeModel += m_advert.getModelVariant();
            }

            if(!makeModel.isEmpty())
                addRow("Make:", makeModel, null);

            if(m_advert.getCondition() != null && !m_advert.getCondition().isEmpty())
                addRow("Condition:", m_advert.getCondition(), null);

            if(m_advert.getFuelType() != null && !m_advert.getFuelType().isEmpty())
                addRow("Fuel Type:", m_advert.getFuelType(), null);

            if(m_advert.getTransmission() != null && !m_advert.getTransmission().isEmpty())
                addRow("Transmission:", m_advert.getTransmission(), null);

            if(m_advert.getColor() != null && !m_advert.getColor().isEmpty())
                addRow("Colour:", m_advert.getColor(), null);

            if(m_advert.getMileage() != null && !m_advert.getMileage().isEmpty())
                addRow("Mileage:", m_advert.getMileage(), null);

            if(m_advert.getYear() != null && !m_advert.getYear().isEmpty())
                addRow("Year:", m_advert.getYear(), null);

        } else if(baseCategory.equals("Property")){

            if(!sectionCategory.isEmpty())
                addRow("Category:", sectionCategory, null);

            // Furnished and Pets Allowed rows are always added as YES or NO, unlike the other
            // property rows, which need a positive or non-empty value.
            addRow("Furnished:", m_advert.isFurnished() ? "YES" : "NO", null);
            addRow("Pets Allowed:", m_advert.isPetFriendly() ? "YES" : "NO", null);

            // The sup tag renders the 2 as a superscript, so a land area of 500 shows as 500
            // square metres; the html argument is used and text is null.
            if(m_advert.getLandArea() > 0)
                addRow("Land Area/Erf Size:", null, Html.fromHtml(String.valueOf(m_advert.getLandArea()) + "m<sup>2</sup>"));

            if(m_advert.getFloorArea() > 0)
                addRow("Floor Area:", null, Html.fromHtml(String.valueOf(m_advert.getFloorArea()) + "m<sup>2</sup>"));

            // These amounts get a plain "R " prefix without the currency formatting used for the
            // main price.
            if(m_advert.getRatesAndTaxes() > 0)
                addRow("Rates and Taxes:", "R " + String.valueOf(m_advert.getRatesAndTaxes()), null);

            if(m_advert.getLevies() > 0)
                addRow("Levies:", "R " + String.valueOf(m_advert.getLevies()), null);

            if(m_advert.getAvailableFrom() != null && !m_advert.getAvailableFrom().isEmpty())
                addRow("Available:", m_advert.getAvailableFrom(), null);

        } else if(baseCategory.equals("Farming")){

        } else if(baseCategory.equals("Spares")){

            if(!sectionCategory.isEmpty())
                addRow("Category:", sectionCategory, null);

            if(m_advert.getMake() != null && !m_advert.getMake().isEmpty())
                addRow("Make:", m_advert.getMake(), null);
        }
    }

    /**
     * Appends one row to the dynamic details table, with a label on the left and a bold,
     * right-aligned value on the right. The table is looked up again on each call, and rows appear
     * in call order.
     */
    public void addRow(String label, String text, Spanned html)
    {
        TableLayout table = (TableLayout) findViewById(R.id.ads_tlDynamicAdvertDetails);

        TableRow row = new TableRow(this);

        TextView labelView = new TextView(this);

        // A width of 0 with weight 1 on both cells splits the row evenly between label and value
        // whatever their text lengths; the same params object is used for both cells.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);

        labelView.setLayoutParams(params);
        labelView.setText(label);
        row.addView(labelView);

        TextView valueView = new TextView(this);
        valueView.setLayoutParams(params);

        // The Spanned value wins whenever it is non-null, so callers pass null for whichever of
        // text and html they do not use.
        if(html != null)
            valueView.setText(html);
        else
            valueView.setText(text);

        valueView.setGravity(Gravity.RIGHT);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);

        row.addView(valueView);

        // Each row fills the table's width and wraps its height.
        table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

}
