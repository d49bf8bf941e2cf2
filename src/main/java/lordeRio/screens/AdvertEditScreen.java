/*
 * Shows one of the user's adverts as a read-only summary, with links that hand the advert to the
 * screens that edit it. onCreate binds the views and edit listeners, then initScreen reads the
 * "advert_id" extra and loadAdvert fetches that advert asynchronously through Retrofit. A
 * successful response stores it in m_advert and calls initView, which fills the fixed fields, the
 * image pager and its indicator, the address, and category-specific rows added through addRow.
 * Each edit listener serializes m_advert into the next screen's intent under "advert" and then
 * finishes this screen. Back always returns to MyAdvertsScreen.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lordeRio.adapters.AdvertImagesPagerAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.Location;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.tools.GlideImageLoader;
import lordeRio.ui.NumericPageIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdvertEditScreen extends BaseScreen {


    /**
     * Opens the photo screen for the loaded advert.
     */
    private View.OnClickListener m_tvEditImagesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing to edit until loadAdvert has returned the advert.
            if (m_advert == null) return;

            // populateImages runs before the advert is serialized, so whatever it sets on the
            // advert travels in the extra.
            m_advert.populateImages();


            //Photos
            Intent i = new Intent(AdvertEditScreen.this, TakePhotosScreen.class);
            Bundle bundle = new Bundle();
            // Every edit listener passes the advert as a Serializable under the same "advert" key,
            // so receiving screens read that key.
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);

            // Once finished, this instance is gone, so going back from the started screen does not
            // land here.
            finish();
        }
    };

    /**
     * Opens the seller details form with the loaded advert, the same way as the photo listener.
     */
    private View.OnClickListener m_tvEditSellerDetailsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (m_advert == null) return;
            Intent i = new Intent(AdvertEditScreen.this, PostAdvertSellerDetailsScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);

            finish();
        }
    };

    /**
     * Picks the posting form that matches the advert's base category and opens it with the advert.
     */
    private View.OnClickListener m_tvEditAdDetailsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (m_advert == null) return;
            // The base category is derived from the category name here, while the category type
            // comes from the id; both helpers are inherited from BaseScreen.
            String baseCategory = getBaseCategory(m_advert.getCategory());

            String categoryType = getCategoryTypeById(m_advert.getCategoryId());

            // Trailers under commercial vehicles are edited with the commercial form
            if(!categoryType.isEmpty()) {
                // Example: category "Trailers" with type "Commercial" sets baseCategory to
                // "Commercial Vehicles and Machinery", which the chain below maps to
                // PostAdvertCommercialScreen, whatever getBaseCategory returned.
                if(categoryType.equals("Commercial Vehicles and Machinery") || categoryType.equals("Commercial")){
                   if( m_advert.getCategory().equals("Trailers")) {
                        baseCategory = "Commercial Vehicles and Machinery";
                    }
                }
            }


            // The general sections have no branch below and use the general form.
            Intent i = new Intent(AdvertEditScreen.this, PostAdvertGeneralScreen.class);
            // Matching is by exact string, so a base category with other spelling or case matches
            // no branch and keeps the general form; "Choose for me" selects that same general form
            // explicitly.
            if(baseCategory.equals("Commercial Vehicles and Machinery"))
            {
                  i = new Intent(AdvertEditScreen.this, PostAdvertCommercialScreen.class);
            }else if(baseCategory.equals("Farming")){

                i = new Intent(AdvertEditScreen.this, PostAdvertFarmingScreen.class);
            }else if(baseCategory.equals("Choose for me")){

                 i = new Intent(AdvertEditScreen.this, PostAdvertGeneralScreen.class);
            }else if(baseCategory.equals("Jobs")){

                i = new Intent(AdvertEditScreen.this, PostAdvertJobsScreen.class);
            }else if (baseCategory.equals("Vehicles")){

                i = new Intent(AdvertEditScreen.this, PostAdvertMotoringScreen.class);
            }else if(baseCategory.equals("Property")){

                i = new Intent(AdvertEditScreen.this, PostAdvertPropertyScreen.class);
            }else if(baseCategory.equals("Spares")){

                i = new Intent(AdvertEditScreen.this, PostAdvertSparesScreen.class);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);

            finish();
        }
    };

    private View.OnClickListener m_tvEditCategoryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (m_advert == null) return;
            Intent i = new Intent(AdvertEditScreen.this, SelectSectionScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);

            finish();
        }
    };
    /**
     * Assigned in initializeToolBar and used later by the load callback to show the advert title.
     */
    private ActionBar m_actionBar;

    private TextView m_tvAdvertPrice;
    private TextView m_tvAdvertDescription;
    private TextView m_tvAdvertTitle;
    private GlideImageLoader m_imageLoader;
    private TextView m_tvAddress;
    private TextView m_tvUsername;

    private final int AUTOMART_SOURCE = 5;
    private final int JOBMAIL_SOURCE = 13;

    private ViewPager m_vpImagePager;
    private LinearLayout m_llFormContainer;

    private final String SHARE = "Share";
    private final String SMS = "SMS";

    /**
     * Set only when loadAdvert gets a non-null body. Until then the edit listeners do nothing.
     */
    private Advert m_advert;
    /**
     * Taken from the "advert_id" extra; it is the only request parameter loadAdvert sends, so it
     * must be non-empty before loading.
     */
    private String m_advertId;
    private String m_name;
    private String m_location;

    private TableLayout m_tlPropertyDetails;

    private TextView m_tvBedrooms;
    private TextView m_tvBathrooms;
    private TextView m_tvFurnished;
    private TextView m_tvPetFriendly;
    private TextView m_tvFloorArea;

    private ImageView m_ivSourcedFromAutomart;

    private FloatingActionButton m_fabInactiveAdvert;
    private FloatingActionButton m_fabActiveAdvert;

    private LinearLayout m_llActiveAdContainer;
    private LinearLayout m_llInactiveAdContainer;

    /**
     * Only one of the two indicators is looked up and shown, chosen in initView by photo count;
     * the other stays null.
     */
    private CirclePageIndicator m_cpiPageIndicator;
    private NumericPageIndicator m_npiPageIndicator;

    private TextView m_tvEmail;
    private TextView m_tvTelephone;

    private TextView m_tvEditImages;
    private TextView m_tvEditSellerDetails;
    private TextView m_tvEditAdDetails;


    private TextView m_tvSubCategory;
    private TextView m_tvCategory;
    private TextView m_tvIntention;


    /**
     * setContentView must come first because every findViewById below depends on the inflated
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advert_edit_screen);

        m_tvAdvertPrice = (TextView)findViewById(R.id.ads_tvAdertPrice);
        m_tvAdvertDescription = (TextView)findViewById(R.id.ads_tvAdvertDescription);
        m_tvAdvertTitle =(TextView)findViewById(R.id.ads_tvAdvertTitle);
        m_tvAddress =(TextView)findViewById(R.id.ads_tvAddress);
        m_tvUsername= (TextView)findViewById(R.id.ads_tvUsername);
        m_vpImagePager = (ViewPager)findViewById(R.id.ads_vpImagePager);
        m_llFormContainer = (LinearLayout)findViewById(R.id.ads_llAdvertDescription);
        m_coordinatorLayout = (CoordinatorLayout)findViewById(R.id.ads_clCoordinatorLayout);


        //Property Sections - starts
        m_tlPropertyDetails =(TableLayout)findViewById(R.id.ads_tlPropertyDetails);
        m_tvBedrooms = (TextView)findViewById(R.id.ads_tvBedrooms);
        m_tvBathrooms=  (TextView)findViewById(R.id.ads_tvBathrooms);
        m_tvFurnished=  (TextView)findViewById(R.id.ads_tvFurnished);
        m_tvPetFriendly=  (TextView)findViewById(R.id.ads_tvPetFriendly);
        m_tvFloorArea = (TextView)findViewById(R.id.ads_tvFloorArea);
        //Property Sections - ends

        m_ivSourcedFromAutomart = (ImageView)findViewById(R.id.ads_ivSourcedFromAutomart);

        m_fabInactiveAdvert = (FloatingActionButton) findViewById(R.id.ads_fabInactiveAdvert);
        m_fabActiveAdvert = (FloatingActionButton)findViewById(R.id.ads_fabActiveAdvert);

        m_llActiveAdContainer = (LinearLayout)findViewById(R.id.ads_llActiveAdContainer);
        m_llInactiveAdContainer = (LinearLayout)findViewById(R.id.ads_llInactiveAdContainer);

        m_tvEmail = (TextView)findViewById(R.id.ads_tvEmail);
        m_tvTelephone = (TextView)findViewById(R.id.ads_tvTelephone);


        m_tvEditImages = (TextView)findViewById(R.id.ads_tvEditImages);
        m_tvEditSellerDetails = (TextView)findViewById(R.id.ads_tvEditSellerDetails);
        m_tvEditAdDetails = (TextView)findViewById(R.id.ads_tvEditAdDetails);

        m_tvSubCategory = (TextView)findViewById(R.id.ads_tvSubCategory);
        m_tvCategory =(TextView)findViewById(R.id.ads_tvCategory);
        m_tvIntention = (TextView)findViewById(R.id.ads_tvIntention);

        // Listeners are attached before the advert loads; the null check inside each one keeps
        // clicks harmless until then.
        m_tvEditImages.setOnClickListener(m_tvEditImagesOnClickListener);
        m_tvEditSellerDetails.setOnClickListener(m_tvEditSellerDetailsOnClickListener);
        m_tvEditAdDetails.setOnClickListener(m_tvEditAdDetailsOnClickListener);


        fragmentManager = getSupportFragmentManager();

        // Runs last because it may close the screen or start the network request whose callback
        // writes into the views bound above.
        initScreen();

    }

    /**
     * The toolbar is set up before loading because the response callback sets the title on
     * m_actionBar; a missing bundle or an empty id shows the failure toast and closes the screen.
     */
    private void initScreen() {

        Intent i = getIntent();
        Bundle bundle = i.getExtras();



        initializeToolBar();

        if(bundle != null){

           m_advertId = bundle.getString("advert_id");

            if(m_advertId != null && !m_advertId.isEmpty()) {
                loadAdvert();

            }else{
                loadAdvertFailed();
                finish();
            }

        }
        else
        {
            loadAdvertFailed();
            finish();
        }
    }

    /**
     * Pins the toolbar and makes it the action bar, with the title shown and the up arrow enabled.
     */
    private void initializeToolBar() {

        m_toolbar = (Toolbar)findViewById(R.id.app_toolbar);
        // The cast needs the toolbar's parent to be an AppBarLayout, otherwise it throws
        // ClassCastException.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Zero scroll flags keep the toolbar fixed instead of scrolling away with the content.
        params.setScrollFlags(0); //clear all scroll flags
        setSupportActionBar(m_toolbar);
        m_actionBar = getSupportActionBar();
        if (m_actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        m_actionBar.setDisplayShowTitleEnabled(true);
        m_actionBar.setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Fills every visible field from the advert. The load callback passes the same object it
     * stored in m_advert, so reading either one gives the same data.
     */
    private void initView(Advert advert) {

        ArrayList<String> imageList = new ArrayList<>();

        ArrayList<String> advertImages = m_advert.getPhotos(false);

        // A null or empty photo list leaves imageList empty, so the pager has no pages.
        if(advertImages!= null && advertImages.size() > 0) {
            for (int i = 0; i < advertImages.size(); i++) {

                String image = advertImages.get(i);
                imageList.add(image);
            }
        }
        // The price row is hidden when the formatted price is "R0" or empty; otherwise the raw
        // price is formatted as South African currency.
        if(advert.getFormattedPrice().equals("R0") ||  advert.getFormattedPrice().equals("")){
            m_tvAdvertPrice.setVisibility(View.GONE);
        }else{
            double amount = advert.getPrice().floatValue();

            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "ZA"));
            // With zero fraction digits NumberFormat rounds rather than truncates, using half-even
            // by default: 1999.5 becomes 2000 and 2000.5 stays 2000, each shown with the en-ZA
            // currency symbol.
            currencyFormatter.setMaximumFractionDigits(0);

            m_tvAdvertPrice.setText(currencyFormatter.format(amount));

        }

        // An intention that is null or empty hides its view instead of leaving a blank line.
        if(advert.getIntention() != null && !advert.getIntention().isEmpty()) {

            m_tvIntention.setText(advert.getIntention());
        }else{
            m_tvIntention.setVisibility(View.GONE);
        }

        String adText = advert.getDescription();

        // The description is parsed as HTML, so tags in it become styling and entities are
        // decoded.
        m_tvAdvertDescription.setText(Html.fromHtml(adText));

        m_tvAdvertTitle.setText(advert.getTitle());

        m_tvEmail.setText(advert.getEmail());

        m_tvTelephone.setText(advert.getCell());

        m_vpImagePager = (ViewPager)findViewById(R.id.ads_vpImagePager);

        AdvertImagesPagerAdapter advertImagesPagerAdapter = new AdvertImagesPagerAdapter(AdvertEditScreen.this, imageList);
        m_vpImagePager.setAdapter(advertImagesPagerAdapter);

        // More than five photos switches to the numeric indicator, five or fewer use the dot
        // indicator; six photos, for example, show the numeric one. Both start on page 0.
        if(advert.getPhotos(false).size() > 5){

            m_npiPageIndicator = (NumericPageIndicator)findViewById(R.id.ads_npiPageIndicator);

            m_npiPageIndicator.setShowStartEndButtons(false);
            m_npiPageIndicator.setShowChangePageButtons(false);
            m_npiPageIndicator.setViewPager(m_vpImagePager, 0);
            m_npiPageIndicator.setVisibility(View.VISIBLE);
        }else {

            m_cpiPageIndicator = (CirclePageIndicator) findViewById(R.id.ads_cpiPageIndicator);

            m_cpiPageIndicator.setViewPager(m_vpImagePager, 0);

            m_cpiPageIndicator.setVisibility(View.VISIBLE);
        }




        m_tvUsername.setText(advert.getSeller());

        String address = "";

        // Only the first location is used. Suburb, city and region are joined with ", ", and null
        // parts are skipped: suburb null, city "A" and region "B" give "A, B".
        if(advert.getLocations() != null && advert.getLocations().size() > 0 )
        {

            Location loc = m_advert.getLocations().get(0);
            if(loc != null)
            {
                if(loc.getSuburb() != null)
                {
                    address = loc.getSuburb();
                }

                if(loc.getCity() != null)
                {
                    if(!address.isEmpty()){ address += ", "; }
                    address += loc.getCity();
                }
                if(loc.getRegion() != null)
                {
                    if(!address.isEmpty()){ address += ", "; }
                    address += loc.getRegion();
                }
            }
        }

        m_tvAddress.setText(address);


        // This base category, looked up by id, decides which detail rows the branches below append
        // to the dynamic table.
        String baseCategory = getBaseCategoryById(advert.getCategoryId());

        // cat joins subcategory and sub-subcategory with " - ", and the sub-subcategory is used
        // only when a subcategory exists: "Houses" and "Townhouse" give "Houses - Townhouse".
        String cat = "";

        if(advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            cat = advert.getSubCategory();

            if (advert.getSubSubCategory() != null && !advert.getSubSubCategory().isEmpty()) {

                cat += " - " + advert.getSubSubCategory();
            }

        }


        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ndf = new SimpleDateFormat("d MMM yyyy");

        if(advert.getDateUpdated() != null && !advert.getDateUpdated().isEmpty()) {

            String[] separated = advert.getDateUpdated().split("T");

            if(separated.length > 0)
            {
                try {
                    Date date = df.parse(separated[0]);

                    ndf.format(date);
                }catch (ParseException pe)
                {
                    pe.printStackTrace();
                }
            }
        }

        // Commercial adverts get the same rows as Vehicles, each added only when its value is
        // non-empty, in the order written.
        if(baseCategory.equals("Commercial Vehicles and Machinery"))
        {
            String makeModelTrim = "";
            if(advert.getMake() != null && !advert.getMake().isEmpty())
            {
                makeModelTrim = advert.getMake();
            }

            if(advert.getModelVariant() != null && !advert.getModelVariant().isEmpty())
            {
                // Make and model variant are joined with one space: "Toyota" and "Hilux" give
                // "Toyota Hilux"; either one alone is shown by itself.
                if(!makeModelTrim.isEmpty()){ makeModelTrim = makeModelTrim + " " ; }
                makeModelTrim = makeModelTrim + advert.getModelVariant();
            }

            if(!makeModelTrim.isEmpty()) {
                addRow("Make:", makeModelTrim, null);
            }

            if(advert.getCondition() != null && !advert.getCondition().isEmpty()) {

                addRow("Condition:", advert.getCondition(), null);
            }

            if(advert.getFuelType()!= null && !advert.getFuelType().isEmpty()) {

                addRow("Fuel Type:", advert.getFuelType(), null);
            }

            if(advert.getTransmission() != null && !advert.getTransmission().isEmpty()) {

                addRow("Transmission:", advert.getTransmission(), null);
            }

            if(advert.getColor()!= null && !advert.getColor().isEmpty()) {

                addRow("Colour:", advert.getColor(), null);
            }

            if(advert.getMileage()!= null && !advert.getMileage().isEmpty()) {

                addRow("Mileage:", advert.getMileage(), null);
            }

            if(advert.getYear()!= null && !advert.getYear().isEmpty()) {

                addRow("Year:", advert.getYear(), null);
            }


        }else if (baseCategory.equals("Choose for me"))
        {

        }else if (baseCategory.equals("Jobs"))
        {
            // Job rows show the category, a salary range and the payment schedule.
            if(!cat.isEmpty()) {

                addRow("Category:", cat, null);
            }

            String payment = "";

            // Only positive bounds are used. With integer getters, min 10000 and max 15000 give
            // "10000 - 15000", min 0 and max 15000 give "15000", and both zero add no Payment row.
            if(advert.getSalaryMin() > 0) {

                payment = String.valueOf(advert.getSalaryMin());

            }

            if(advert.getSalaryMax() > 0) {

                if(!payment.isEmpty()){ payment = payment + " - "; }


                payment = payment + String.valueOf(advert.getSalaryMax());
            }

            if(!payment.isEmpty()) {

                addRow("Payment:", payment, null);
            }


            if(advert.getPaymentSchedule() != null && !advert.getPaymentSchedule().isEmpty()) {

                addRow("Payment Schedule:", advert.getPaymentSchedule(), null);
            }



        }else if (baseCategory.equals("Vehicles"))
        {
            // Same make, model and spec rows as the commercial branch.
            String makeModelTrim = "";
            if(advert.getMake() != null && !advert.getMake().isEmpty())
            {
                makeModelTrim = advert.getMake();
            }

            if(advert.getModelVariant() != null && !advert.getModelVariant().isEmpty())
            {
                if(!makeModelTrim.isEmpty()){ makeModelTrim = makeModelTrim + " " ; }
                makeModelTrim = makeModelTrim + advert.getModelVariant();
            }

            if(!makeModelTrim.isEmpty()) {

                addRow("Make:", makeModelTrim, null);
            }

            if(advert.getCondition()!= null && !advert.getCondition().isEmpty()) {

                addRow("Condition:", advert.getCondition(), null);
            }

            if(advert.getFuelType()!= null && !advert.getFuelType().isEmpty()) {

                addRow("Fuel Type:", advert.getFuelType(), null);
            }

            if(advert.getTransmission() != null && !advert.getTransmission().isEmpty()) {

                addRow("Transmission:", advert.getTransmission(), null);
            }

            if(advert.getColor()!= null && !advert.getColor().isEmpty()) {

                addRow("Colour:", advert.getColor(), null);
            }

            if(advert.getMileage()!= null && !advert.getMileage().isEmpty()) {

                addRow("Mileage:", advert.getMileage(), null);
            }

            if(advert.getYear()!= null && !advert.getYear().isEmpty()) {

                addRow("Year:", advert.getYear(), null);
            }


        }else if (baseCategory.equals("Property"))
        {
            // Property rows show the category, furnishing, pets, areas, costs and availability.
            if(!cat.isEmpty()) {

                addRow("Category:", cat, null);
            }

            // Furnished and Pets Allowed are always added, as YES or NO, because they come from
            // booleans.
            addRow("Furnished:", advert.isFurnished() ? "YES" : "NO"  , null);

            addRow("Pets Allowed:", advert.isPetFriendly()  ? "YES" : "NO", null);

            if(advert.getLandArea() > 0) {

                // Areas go through the html parameter so "m<sup>2</sup>" renders as a superscript
                // square metre; text is passed as null because html takes precedence.
                addRow("Land Area/Erf Size:", null,  Html.fromHtml(String.valueOf(advert.getLandArea()) + "m<sup>2</sup>"));
            }

            if(advert.getFloorArea() > 0) {

                addRow("Floor Area:", null, Html.fromHtml(String.valueOf(advert.getFloorArea()) + "m<sup>2</sup>"));
            }

            if(advert.getRatesAndTaxes() > 0) {

                // Rates and levies are shown with a plain "R " prefix and the raw value, not
                // through the currency formatter used for the price.
                addRow("Rates & Taxes:", "R " + String.valueOf(advert.getRatesAndTaxes()), null);
            }

            if(advert.getLevies() > 0) {

                addRow("Levies:", "R " + String.valueOf(advert.getLevies()), null);
            }

            if(advert.getAvailableFrom() != null && !advert.getAvailableFrom().isEmpty()) {

                addRow("Available:", advert.getAvailableFrom(), null);
            }


        }else if(baseCategory.equals("Spares"))
        {
            // Spares show the category and the make only, without a model.
            if(!cat.isEmpty()) {

                addRow("Category:", cat, null);
            }

            if(advert.getMake() != null && !advert.getMake().isEmpty()) {

                addRow("Make:", advert.getMake(), null);
            }
        }else if(baseCategory.equals("Farming"))
        {

        }





    }

    /**
     * Appends one label/value row to the dynamic details table. Rows are only ever added here,
     * never removed. When html is non-null it is shown and text is ignored.
     */
    public void addRow(String label, String text, Spanned html){


        TableLayout table = (TableLayout) findViewById(R.id.ads_tlDynamicAdvertDetails);

        TableRow rowLabel = new TableRow(this);

        TextView tvLabel = new TextView(this);

        // Width 0 with weight 1 splits the row evenly between the label and value cells, which
        // share these params.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tvLabel.setLayoutParams(lp);
        tvLabel.setText(label);
        rowLabel.addView(tvLabel);

        TextView tvDescription = new TextView(this);

        tvDescription.setLayoutParams(lp);

        if(html != null)
        {
            tvDescription.setText(html);
        }
        else {
            tvDescription.setText(text);
        }

        // The value is right-aligned and bold so it stands apart from its label on the left.
        tvDescription.setGravity(Gravity.RIGHT);

        tvDescription.setTypeface(Typeface.DEFAULT_BOLD);

        rowLabel.addView(tvDescription);

        table.addView(rowLabel, new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

    }


    /**
     * Builds the adverts service from the shared Retrofit instance and requests the advert for
     * m_advertId without blocking; the result arrives in one of the two callbacks below.
     */
    public void loadAdvert() {

        IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);

        Call<Advert> advertEndpoint = lorderioService.loadAdvert(m_advertId);

        advertEndpoint.enqueue(new Callback<Advert>() {

            @Override
            public void onResponse(Call<Advert> call, Response<Advert> response) {

                try {
                    // A non-2xx status shows the generic error. A 2xx response with no body shows
                    // the failed-to-open toast but leaves the screen open and empty.
                    if(response.isSuccessful())
                    {
                        Advert advert = response.body();

                        if(advert != null)
                        {
                            // m_advert is set before initView runs, so if initView throws, the
                            // catch shows the generic error while the edit listeners are already
                            // active.
                            m_advert = advert;

                            m_actionBar.setTitle(m_advert.getTitle());
                            initView(advert);
                        }
                        else
                        {
                            loadAdvertFailed();
                        }
                    }
                    else
                    {
                        showGenericError();
                    }


                }catch (Exception e)
                {
                    showGenericError();
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call<Advert> call, Throwable t) {


                // Refused connections and unresolved hosts count as connectivity problems; every
                // other failure, timeouts included, gets the generic error.
                if(t instanceof ConnectException || t instanceof UnknownHostException)
                {
                    showConnectionError(true, null);

                }else{

                    showGenericError();
                }

                t.printStackTrace();

            }
        });

    }

    /**
     * Replaces default back navigation: MyAdvertsScreen is always started and this screen closed,
     * whatever screen opened this one.
     */
    @Override
    public void onBackPressed() {

        Intent i = new Intent(AdvertEditScreen.this, MyAdvertsScreen.class);
        startActivity(i);

        finish();

    }

    /**
     * Shows a centred, long toast saying the advert could not be opened. It is posted to the UI
     * thread so callers off that thread can use it, and it does not close the screen itself;
     * initScreen calls finish after it.
     */
    public void loadAdvertFailed()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                String msg = getString(R.string.ad_details_failed_to_open);
                Toast toast = Toast.makeText(AdvertEditScreen.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

    }

}
