/*
 * Shows one classified advert in full and offers actions on it. onCreate binds every view and
 * listener, then initScreen takes the advert from the intent's serialized "advert" extra or, given
 * only an "advert_id", fetches it with Retrofit; both paths end in initView, which fills the text,
 * price, image pager, category-specific detail rows and a metadata table. Visitors get call,
 * message and report actions, while the advert's owner gets activate and deactivate toggles that
 * post the new state and swap buttons on success. Sharing first fetches a short link into
 * m_tinyUrl, which doShare and doSMS read, so those two run only from the setTinyUrl callback.
 */
package lordeRio.screens;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.List;
import java.util.Locale;

import lordeRio.adapters.AdvertImagesPagerAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.MessageDialogFragment;
import lordeRio.fragments.ReportScamDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.Location;
import lordeRio.models.criteria.AdvertStateCriteria;
import lordeRio.models.enums.AdvertModeEnum;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitResults.IdResult;
import lordeRio.retrofitResults.TinyUrlResult;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.SignifiMediaService;
import lordeRio.tools.Utils;
import lordeRio.ui.NumericPageIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdvertDetailsScreen extends BaseScreen {
    private static final int PHONE_STATE = 0;
    private final int AUTOMART_SOURCE = 5;
    private final int JOBMAIL_SOURCE = 13;
    /**
     * Action keys passed to setTinyUrl and compared there with equals to choose doShare or doSMS
     * after the short link arrives.
     */
    private final String SHARE = "Share";
    private final String SMS = "SMS";
    private boolean trackClicks = false;
    /**
     * Read from the "advert_state" intent extra; when it is non-null, onBackPressed jumps to a
     * fixed screen instead of popping the back stack.
     */
    private AdvertModeEnum m_mode;
    private ActionBar m_actionBar;
    private TextView
            m_tvIntention,
            m_tvAdvertDescription,
            m_tvAdvertTitle,
            m_tvUsername,
            m_tvAdvertPrice,
            m_tvAddress,
            m_tvCategory,
            m_tvAlternativePriceIntention,
            m_tvAlternativePrice,
            m_tvReportScam,
            m_tvPets;
    private RelativeLayout m_container;
    private View m_vAlternativeLine;
    private ViewPager m_vpImagePager;
    private FloatingActionButton m_fabMessage, m_fabCall, m_fabActiveAdvert, m_fabInactiveAdvert;
    private LinearLayout m_llFormContainer, m_llActiveAdContainer, m_llInactiveAdContainer;
    private FrameLayout m_flAdvertDescription;
    private RelativeLayout m_rlImageFrameLayout;
    private NumericPageIndicator m_npiPageIndicator;
    private CirclePageIndicator m_cpiPageIndicator;
    private GlideImageLoader m_imageLoader;
    private ImageButton m_ibShare, m_ibEdit;
    private ImageView m_ivSourcedFromAutomart;
    /**
     * Advert on display, set either from the intent or by loadAdvert; nearly every listener and
     * network call reads it.
     */
    private Advert m_advert;
    /**
     * m_tinyUrl is filled by setTinyUrl before any share or SMS text is built; m_advertId comes
     * only from the "advert_id" extra and drives loadAdvert when no advert object was passed.
     */
    private String m_tinyUrl, m_advertId;
    /**
     * Shared by the inactive-state button and its container, so tapping either asks the server to
     * mark the advert active.
     */
    private View.OnClickListener m_activateAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activateAdvert(true);
        }
    };
    /**
     * Opens the pets policy page in whatever app handles ACTION_VIEW for that web URI.
     */
    private View.OnClickListener m_tvPetsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.classifieds.example/pets-policy/35533"));
            startActivity(browserIntent);
        }
    };
    /**
     * Shared by the active-state button and its container, so tapping either asks the server to
     * mark the advert inactive.
     */
    private View.OnClickListener m_deactivateAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activateAdvert(false);
        }
    };
    /**
     * Records the tap through SignifiMediaService and analytics, then opens the dialer prefilled
     * with the seller's cell number in a "tel:" URI; it dials nothing by itself. initView attaches
     * it only when a cell number exists.
     */
    private View.OnClickListener m_llCallBtnContainerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SignifiMediaService signifiService = new SignifiMediaService(AdvertDetailsScreen.this);
            signifiService.execute(m_advertId);
            AnalyticsUtils.sendAction(((Application) getApplication()), AdvertDetailsScreen.class.getSimpleName(), "AdDetail.Tap.PhoneSeller");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            String number = Utils.formatNumber(m_advert.getCell());
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }
    };
    /**
     * Sharing needs the short link first, so the tap only starts setTinyUrl, whose callback runs
     * doShare.
     */
    private View.OnClickListener m_ibShareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTinyUrl(SHARE);
        }
    };
    /**
     * Calls populateImages before serializing the advert so the edit screen receives it ready to
     * edit, then finishes this screen so going back from the editor does not land on the pre-edit
     * details.
     */
    private View.OnClickListener m_ibEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(AdvertDetailsScreen.this, PostAdvertGeneralScreen.class);
            Bundle bundle = new Bundle();
            m_advert.populateImages();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    };
    /**
     * Attached only when initView finds a usable seller email; logs the tap and opens the message
     * dialog.
     */
    private View.OnClickListener m_llMessageBtnContainerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsUtils.sendAction(((Application) getApplication()), AdvertDetailsScreen.class.getSimpleName(), "AdDetail.Tap.MessageSeller");
            createMessage();
        }
    };
    /**
     * Passes the whole advert to the map screen, which reads its location from the serialized
     * copy.
     */
    private View.OnClickListener m_tvAddressOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(AdvertDetailsScreen.this, AdvertMapScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);
            startActivity(i);
        }
    };
    private View.OnClickListener m_tvReportScamOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            reportScam();
        }
    };

    /**
     * Binds every view by id before initScreen runs, because initView and the network callbacks
     * write to these fields without looking them up again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert_details_screen);
        m_tvAdvertPrice = (TextView) findViewById(R.id.ads_tvAdertPrice);
        m_container = (RelativeLayout) findViewById(R.id.ads_container);
        m_tvIntention = (TextView) findViewById(R.id.ads_tvIntention);
        m_tvAdvertDescription = (TextView) findViewById(R.id.ads_tvAdvertDescription);
        m_tvAdvertTitle = (TextView) findViewById(R.id.ads_tvAdvertTitle);
        m_tvUsername = (TextView) findViewById(R.id.ads_tvUsername);
        m_vpImagePager = (ViewPager) findViewById(R.id.ads_vpImagePager);
        m_llFormContainer = (LinearLayout) findViewById(R.id.ads_llAdvertDescription);
        m_fabMessage = (FloatingActionButton) findViewById(R.id.ads_fabMessage);
        m_fabCall = (FloatingActionButton) findViewById(R.id.ads_fabCall);
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ads_clCoordinatorLayout);
        m_ibShare = (ImageButton) findViewById(R.id.ads_ibShare);
        m_tvReportScam = (TextView) findViewById(R.id.ads_tvReportScam);
        m_ibEdit = (ImageButton) findViewById(R.id.ads_ibEdit);
        m_ivSourcedFromAutomart = (ImageView) findViewById(R.id.ads_ivSourcedFromAutomart);
        m_fabInactiveAdvert = (FloatingActionButton) findViewById(R.id.ads_fabInactiveAdvert);
        m_fabActiveAdvert = (FloatingActionButton) findViewById(R.id.ads_fabActiveAdvert);
        m_llActiveAdContainer = (LinearLayout) findViewById(R.id.ads_llActiveAdContainer);
        m_llInactiveAdContainer = (LinearLayout) findViewById(R.id.ads_llInactiveAdContainer);
        m_tvAddress = (TextView) findViewById(R.id.ads_tvAddress);
        m_tvCategory = (TextView) findViewById(R.id.ads_tvCategory);
        m_tvAlternativePriceIntention = (TextView) findViewById(R.id.ads_tvAlternativePriceIntention);
        m_tvAlternativePrice = (TextView) findViewById(R.id.ads_tvAlternativePrice);
        m_vAlternativeLine = findViewById(R.id.ads_vAlternativeLine);
        m_rlImageFrameLayout = (RelativeLayout) findViewById(R.id.ads_rlImageFrameLayout);
        m_flAdvertDescription = (FrameLayout) findViewById(R.id.ads_flAdvertDescription);
        m_tvPets = (TextView) findViewById(R.id.ads_tvPets);
        m_tvPets.setOnClickListener(m_tvPetsOnClickListener);
        m_tvAddress.setOnClickListener(m_tvAddressOnClickListener);
        m_ibShare.setOnClickListener(m_ibShareOnClickListener);
        m_tvReportScam.setOnClickListener(m_tvReportScamOnClickListener);
        m_ibEdit.setOnClickListener(m_ibEditOnClickListener);
        m_fabInactiveAdvert.setOnClickListener(m_activateAdvertOnClickListener);
        m_fabActiveAdvert.setOnClickListener(m_deactivateAdvertOnClickListener);
        m_llInactiveAdContainer.setOnClickListener(m_activateAdvertOnClickListener);
        m_llActiveAdContainer.setOnClickListener(m_deactivateAdvertOnClickListener);
        // Stored for createMessage and reportScam, which show their dialogs through this manager.
        fragmentManager = getSupportFragmentManager();

        // Runs last so all views and listeners exist before the advert is shown or fetched.
        initScreen();
    }


    /**
     * Three outcomes: an advert object is shown at once; only a non-empty id starts an async
     * loadAdvert; anything else toasts the failure and closes the screen. The toolbar is set up
     * before the advert is read because both display paths set the action bar title.
     */
    private void initScreen() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            initializeToolBar();
            m_advert = (Advert) bundle.getSerializable("advert");
            m_advertId = bundle.getString("advert_id");
            m_mode = (AdvertModeEnum) bundle.getSerializable("advert_state");
            if (m_advert != null) {
                m_actionBar.setTitle(m_advert.getTitle());
                initView(m_advert);
            } else if (m_advertId != null && !m_advertId.isEmpty()) {
                // The title and views are filled later, in the loadAdvert callback.
                loadAdvert();
            } else {
                // Neither an advert nor a usable id was passed, so there is nothing to show; the
                // toast is posted before finish and still shows as the screen closes.
                loadAdvertFailed();
                finish();
            }
        } else {
            loadAdvertFailed();
            finish();
        }
    }

    /**
     * Installs the layout's toolbar as the support action bar and enables the title and the up
     * arrow. The toolbar must exist in the layout, or the action bar stays null and the method
     * throws.
     */
    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it collapse with
        // the content.
        params.setScrollFlags(0);
        setSupportActionBar(m_toolbar);
        m_actionBar = getSupportActionBar();
        if (m_actionBar != null) {
            m_actionBar.setDisplayShowTitleEnabled(true);
            m_actionBar.setDisplayHomeAsUpEnabled(true);
        } else
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
    }

    /**
     * Fills every view from the advert. The base category is the section label of the category id
     * (getBaseCategoryById), then the section, then "Choose for me". That guarantees a non-null
     * value for the equals chain that picks the detail rows.
     */
    private void initView(Advert advert) {
        // imageList decides the layout below: with photos, the price and intention sit over the
        // pager; without photos, they move to the alternative row and the image frame is hidden.
        ArrayList<String> imageList = advert.getPhotos(false);
        String baseCategory = getBaseCategoryById(advert.getCategoryId());
        if (baseCategory == null)
            baseCategory = advert.getSection();
        if (baseCategory == null)
            baseCategory = "Choose for me";
        String adText = advert.getDescription();
        // The description is parsed as HTML, so tags in the advert text render as formatting
        // rather than showing literally.
        m_tvAdvertDescription.setText(Html.fromHtml(adText));
        m_tvAdvertTitle.setText(advert.getTitle());
        // The call button gets its listener only when a cell number exists; otherwise it is
        // hidden, so a tap can never dial an empty number.
        if (m_advert.getCell() != null && m_advert.getCell().length() != 0) {
            m_fabCall.setOnClickListener(m_llCallBtnContainerOnClickListener);
        } else {
            m_fabCall.setVisibility(View.GONE);
        }
        // Messaging needs a non-empty seller email that differs from one fixed address; otherwise
        // the message button is hidden.
        if (m_advert.getEmail() != null && m_advert.getEmail().length() > 0 && !m_advert.getEmail().equals("sales@classifieds.example"))
            m_fabMessage.setOnClickListener(m_llMessageBtnContainerOnClickListener);
        else
            m_fabMessage.setVisibility(View.GONE);

        // the advert belongs to the logged in user
        if (getCurrentUserId().equals(advert.getUserId())) {
            // The owner sees neither the report link nor the contact buttons, even if the checks
            // above enabled them.
            m_tvReportScam.setVisibility(View.GONE);
            m_fabMessage.setVisibility(View.GONE);
            m_fabCall.setVisibility(View.GONE);
            // Any state other than exactly "Active" is treated as inactive and shows the activate
            // controls.
            if (m_advert.getState().equals("Active")) {
                m_llActiveAdContainer.setVisibility(View.VISIBLE);
                m_fabActiveAdvert.setVisibility(View.VISIBLE);
            } else {//should be inactive
                m_llInactiveAdContainer.setVisibility(View.VISIBLE);
                m_fabInactiveAdvert.setVisibility(View.VISIBLE);
            }
        }
        // The pets-policy link appears only for the exact category "Pets"; a null category falls
        // to GONE.
        if ("Pets".equals(m_advert.getCategory()))
            m_tvPets.setVisibility(View.VISIBLE);
        else
            m_tvPets.setVisibility(View.GONE);
        if (imageList != null && imageList.size() > 0) {
            // A formatted price of "R0" or "" means no price, so the price view is hidden.
            if (!advert.getFormattedPrice().equals("R0") && !advert.getFormattedPrice().equals("")) {
                // The price goes through floatValue before widening to double, and the formatter
                // below rounds to whole rand: 1499.6 shows as 1500 with the South African currency
                // symbol.
                double amount = advert.getPrice().floatValue();
                NumberFormat currencyFormatter;
                Locale loc = new Locale("en", "ZA");
                currencyFormatter = NumberFormat.getCurrencyInstance(loc);
                currencyFormatter.setMaximumFractionDigits(0);
                m_tvAdvertPrice.setText(currencyFormatter.format(amount));
            } else
                m_tvAdvertPrice.setVisibility(View.GONE);

            if (advert.getIntention() != null && !advert.getIntention().isEmpty())
                m_tvIntention.setText(advert.getIntention());
            else
                m_tvIntention.setVisibility(View.GONE);

            m_vpImagePager = (ViewPager) findViewById(R.id.ads_vpImagePager);
            AdvertImagesPagerAdapter advertImagesPagerAdapter = new AdvertImagesPagerAdapter(AdvertDetailsScreen.this, imageList);
            m_vpImagePager.setAdapter(advertImagesPagerAdapter);

            // More than five photos use the numeric indicator, with its page-jump buttons turned
            // off; five or fewer use dots. Six photos show as numbers, five as dots.
            if (advert.getPhotos(false).size() > 5) {
                m_npiPageIndicator = (NumericPageIndicator) findViewById(R.id.ads_npiPageIndicator);
                m_npiPageIndicator.setShowStartEndButtons(false);
                m_npiPageIndicator.setShowChangePageButtons(false);
                m_npiPageIndicator.setViewPager(m_vpImagePager, 0);
                m_npiPageIndicator.setVisibility(View.VISIBLE);
            } else {
                m_cpiPageIndicator = (CirclePageIndicator) findViewById(R.id.ads_cpiPageIndicator);
                m_cpiPageIndicator.setViewPager(m_vpImagePager, 0);
                m_cpiPageIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            // With no photos, price and intention share the alternative row: the price takes the
            // first view and the intention the second; with no price, the intention moves into the
            // first view. The divider shows whenever either is present.
            if (!advert.getFormattedPrice().equals("R0") && !advert.getFormattedPrice().equals("")) {
                double amount = advert.getPrice().floatValue();
                NumberFormat currencyFormatter;
                Locale loc = new Locale("en", "ZA");
                currencyFormatter = NumberFormat.getCurrencyInstance(loc);
                currencyFormatter.setMaximumFractionDigits(0);
                m_tvAlternativePriceIntention.setText(currencyFormatter.format(amount));
                m_tvAlternativePriceIntention.setVisibility(View.VISIBLE);
                if (advert.getIntention() != null && !advert.getIntention().isEmpty()) {
                    m_tvAlternativePrice.setText(advert.getIntention());
                    m_tvAlternativePrice.setVisibility(View.VISIBLE);
                }
                m_vAlternativeLine.setVisibility(View.VISIBLE);
            } else if (advert.getIntention() != null && !advert.getIntention().isEmpty()) {
                m_tvAlternativePriceIntention.setText(advert.getIntention());
                m_tvAlternativePriceIntention.setVisibility(View.VISIBLE);
                m_vAlternativeLine.setVisibility(View.VISIBLE);
            }

            // Without the image frame, the description gets margins of 10dp on the sides and
            // bottom and 20dp on top so it does not sit against the toolbar.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_flAdvertDescription.getLayoutParams();
            params.setMargins(Utils.convertDpToPixels(10, AdvertDetailsScreen.this), Utils.convertDpToPixels(20, AdvertDetailsScreen.this), Utils.convertDpToPixels(10, AdvertDetailsScreen.this), Utils.convertDpToPixels(10, AdvertDetailsScreen.this));
            m_flAdvertDescription.setLayoutParams(params);
            m_rlImageFrameLayout.setVisibility(View.GONE);

        }

        // The label prefers the subcategory, adding the sub-subcategory after " > ", and falls
        // back to the top category: subcategory "A" with sub-subcategory "B" gives "A > B", and no
        // subcategory gives just the category. If all are empty, the view is hidden.
        String category = "";
        if (advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            category = advert.getSubCategory();
            if (advert.getSubSubCategory() != null && !advert.getSubSubCategory().isEmpty()) {
                category += " > " + advert.getSubSubCategory();
            }
        } else if (advert.getCategory() != null && !advert.getCategory().isEmpty()) {
            category = advert.getCategory();
        }
        if (!category.isEmpty())
            m_tvCategory.setText(category);
        else
            m_tvCategory.setVisibility(View.GONE);

        String address = "";
        // Only the first location is used, joining suburb, city and region with ", " and skipping
        // nulls: a null suburb, city "X" and region "Y" give "X, Y". An empty result keeps the
        // layout's own text.
        if (advert.getLocations() != null && advert.getLocations().size() > 0) {
            Location loc = m_advert.getLocations().get(0);
            if (loc != null) {
                if (loc.getSuburb() != null)
                    address = loc.getSuburb();
                if (loc.getCity() != null) {
                    if (!address.isEmpty()) {
                        address += ", ";
                    }
                    address += loc.getCity();
                }
                if (loc.getRegion() != null) {
                    if (!address.isEmpty()) {
                        address += ", ";
                    }
                    address += loc.getRegion();
                }
            }
        }
        if (!address.isEmpty())
            m_tvAddress.setText(address);

        // Keeps only the part before "T" of the update timestamp, parses it as yyyy-MM-dd and
        // reformats it as day, short month, year. A parse failure leaves dateUpdated empty, so no
        // Published row is added.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ndf = new SimpleDateFormat("d MMM yyyy");
        String dateUpdated = "";
        if (advert.getDateUpdated() != null && !advert.getDateUpdated().isEmpty()) {
            String[] separated = advert.getDateUpdated().split("T");
            if (separated.length > 0) {
                Date date;
                try {
                    date = df.parse(separated[0]);
                    dateUpdated = ndf.format(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Starts false; each detail row added in the branches below sets it. A category with no
        // matching branch, or a branch that adds no rows, hides the first table.
        boolean showTableOne = false;
        TableLayout firstTable = (TableLayout) findViewById(R.id.ads_tlDynamicAdvertDetails);
        TableLayout secondTable = (TableLayout) findViewById(R.id.ads_tlSecondDynamicAdvertDetails);
        // The exact base-category string picks which detail rows fill the first table.
        // baseCategory is never null here, thanks to the fallbacks at the top.
        if (baseCategory.equals("Commercial Vehicles and Machinery")) {
            String makeModelVariant = "";
            if (advert.getMake() != null && !advert.getMake().isEmpty()) {
                makeModelVariant = advert.getMake();
            }
            if (advert.getModelVariant() != null && !advert.getModelVariant().isEmpty()) {
                if (!makeModelVariant.isEmpty()) {
                    makeModelVariant += " ";
                }
                makeModelVariant += advert.getModelVariant();
            }
            // Make and model variant are joined with a space into one row, so make "A" with
            // variant "B" shows "A B", and either one alone shows by itself.
            if (!makeModelVariant.isEmpty()) {
                addRow(firstTable, "Make:", makeModelVariant, null);
                showTableOne = true;
            }

            if (advert.getCondition() != null && !advert.getCondition().isEmpty()) {
                addRow(firstTable, "Condition:", advert.getCondition(), null);
                showTableOne = true;
            }

            if (advert.getFuelType() != null && !advert.getFuelType().isEmpty()) {
                addRow(firstTable, "Fuel Type:", advert.getFuelType(), null);
                showTableOne = true;
            }

            if (advert.getTransmission() != null && !advert.getTransmission().isEmpty()) {
                addRow(firstTable, "Transmission:", advert.getTransmission(), null);
                showTableOne = true;
            }

            if (advert.getColor() != null && !advert.getColor().isEmpty()) {
                addRow(firstTable, "Colour:", advert.getColor(), null);
                showTableOne = true;
            }

            if (advert.getMileage() != null && !advert.getMileage().isEmpty()) {
                addRow(firstTable, "Mileage:", advert.getMileage(), null);
                showTableOne = true;
            }

            if (advert.getYear() != null && !advert.getYear().isEmpty()) {
                addRow(firstTable, "Year:", advert.getYear(), null);
                showTableOne = true;
            }

        } else if (baseCategory.equals("Choose for me")) {
            // "Choose for me" is also the fallback when neither a category label nor a section was
            // found, so such adverts show no detail table.
            showTableOne = false;
        } else if (baseCategory.equals("Jobs")) {
            // Only positive salary bounds are shown; both give "min - max", and one alone gives
            // just that value.
            String payment = "";
            if (advert.getSalaryMin() > 0)
                payment = String.valueOf(advert.getSalaryMin());
            if (advert.getSalaryMax() > 0) {
                if (!payment.isEmpty()) {
                    payment += " - ";
                }
                payment += String.valueOf(advert.getSalaryMax());
            }
            if (!payment.isEmpty()) {
                addRow(firstTable, "Payment:", payment, null);
                showTableOne = true;
            }
            if (advert.getPaymentSchedule() != null && !advert.getPaymentSchedule().isEmpty()) {
                addRow(firstTable, "Payment Schedule:", advert.getPaymentSchedule(), null);
                showTableOne = true;
            }
        } else if (baseCategory.equals("Vehicles")) {

            if (advert.getModelVariant() != null && !advert.getModelVariant().isEmpty()) {
                addRow(firstTable, "Variant:", advert.getModelVariant(), null);
                showTableOne = true;
            }

            // Vehicles show the subcategory as the make, not getMake.
            if (advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
                addRow(firstTable, "Make:", advert.getSubCategory(), null);
                showTableOne = true;
            }

            if (advert.getCondition() != null && !advert.getCondition().isEmpty()) {
                addRow(firstTable, "Condition:", advert.getCondition(), null);
                showTableOne = true;
            }

            if (advert.getFuelType() != null && !advert.getFuelType().isEmpty()) {
                addRow(firstTable, "Fuel Type:", advert.getFuelType(), null);
                showTableOne = true;
            }

            if (advert.getTransmission() != null && !advert.getTransmission().isEmpty()) {
                addRow(firstTable, "Transmission:", advert.getTransmission(), null);
                showTableOne = true;
            }

            if (advert.getColor() != null && !advert.getColor().isEmpty()) {
                addRow(firstTable, "Colour:", advert.getColor(), null);
                showTableOne = true;
            }
            if (advert.getMileage() != null && !advert.getMileage().isEmpty()) {
                // Integer.valueOf throws on non-numeric mileage text; under loadAdvert that
                // exception is caught and becomes the generic error. A mileage of zero is not
                // shown.
                if (Integer.valueOf(advert.getMileage()) > 0) {
                    addRow(firstTable, "Mileage:", advert.getMileage(), null);
                    showTableOne = true;
                }
            }

            if (advert.getYear() != null && !advert.getYear().isEmpty()) {
                addRow(firstTable, "Year:", advert.getYear(), null);
                showTableOne = true;
            }

        } else if (baseCategory.equals("Property")) {

            // Furnished and pets rows are always added as YES or NO, so the first table is always
            // visible for property adverts.
            addRow(firstTable, "Furnished:", advert.isFurnished() ? "YES" : "NO", null);
            addRow(firstTable, "Pets Allowed:", advert.isPetFriendly() ? "YES" : "NO", null);
            showTableOne = true;

            if (advert.getLandArea() > 0) {
                // Areas go through Html.fromHtml so "m<sup>2</sup>" renders as a superscript
                // square-metre unit, which is why the text argument is null.
                addRow(firstTable, "Land Area/Erf Size:", null, Html.fromHtml(String.valueOf(advert.getLandArea()) + "m<sup>2</sup>"));
                showTableOne = true;
            }

            if (advert.getFloorArea() > 0) {
                addRow(firstTable, "Floor Area:", null, Html.fromHtml(String.valueOf(advert.getFloorArea()) + "m<sup>2</sup>"));
                showTableOne = true;
            }

            if (advert.getRatesAndTaxes() > 0) {
                addRow(firstTable, "Rates and Taxes:", "R " + String.valueOf(advert.getRatesAndTaxes()), null);
                showTableOne = true;
            }

            if (advert.getLevies() > 0) {
                addRow(firstTable, "Levies:", "R " + String.valueOf(advert.getLevies()), null);
                showTableOne = true;
            }

            if (advert.getBedrooms() > 0) {
                // A count that prints as "3.0" is shown as "3"; a value such as 2.5 keeps its
                // fraction.
                addRow(firstTable, "Bedrooms:", String.valueOf(advert.getBedrooms()).replace(".0", ""), null);
                showTableOne = true;
            }

            if (advert.getBathrooms() > 0) {
                addRow(firstTable, "Bathrooms:", String.valueOf(advert.getBathrooms()).replace(".0", ""), null);
                showTableOne = true;
            }

            if (advert.getGarages() > 0) {
                addRow(firstTable, "Garages:", String.valueOf(advert.getGarages()).replace(".0", ""), null);
                showTableOne = true;
            }

            if (advert.getCarports() > 0) {
                addRow(firstTable, "Carports:", String.valueOf(advert.getCarports()).replace(".0", ""), null);
                showTableOne = true;
            }

            // Same timestamp handling as the update date: the date part before "T" is reformatted,
            // and a parse failure simply omits the Available row.
            DateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat ndff = new SimpleDateFormat("d MMM yyyy");
            String availableFrom = "";
            if (advert.getAvailableFrom() != null && !advert.getAvailableFrom().isEmpty()) {
                String[] separated = advert.getAvailableFrom().split("T");
                if (separated.length > 0) {
                    Date date;
                    try {
                        date = dff.parse(separated[0]);
                        availableFrom = ndff.format(date);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!availableFrom.isEmpty()) {
                addRow(firstTable, "Available:", availableFrom, null);
                showTableOne = true;
            }

        } else if (baseCategory.equals("Spares")) {
            if (advert.getMake() != null && !advert.getMake().isEmpty()) {
                addRow(firstTable, "Make:", advert.getMake(), null);
                showTableOne = true;
            }
        }

        // Hidden rather than left empty, so no blank block shows between sections.
        if (!showTableOne)
            firstTable.setVisibility(View.GONE);

        // The second table always receives the Viewed row, so unlike the first it is never hidden.
        if (advert.getAdType() != null && !advert.getAdType().isEmpty())
            addRow(secondTable, "Advertiser:", advert.getAdType(), null);

        if (dateUpdated != null && !dateUpdated.isEmpty())
            addRow(secondTable, "Published:", dateUpdated, null);
        addRow(secondTable, "Viewed:", String.valueOf(advert.getAdView()), null);
        // Prefers the display id; a legacy numeric id is shown only when no display id exists and
        // it is positive.
        if (advert.getAdDisplayId() != null && !advert.getAdDisplayId().isEmpty())
            addRow(secondTable, "Ad ID:", advert.getAdDisplayId(), null);
        else if (advert.getIdLegacy() > 0)
            addRow(secondTable, "Ad ID:", String.valueOf(advert.getIdLegacy()), null);
    }

    /**
     * The dialog gets the whole advert through its arguments bundle; the fixed tag names the
     * fragment in the manager.
     */
    public void createMessage() {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        Bundle args = new Bundle();
        args.putSerializable("advert", m_advert);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "advert_message_dialog");
    }

    /**
     * Same pattern as createMessage, with its own fragment tag.
     */
    public void reportScam() {

        ReportScamDialogFragment dialog = new ReportScamDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        Bundle args = new Bundle();
        args.putSerializable("advert", m_advert);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "advert_report_scam_dialog");
    }

    /**
     * Builds a chooser around an email intent, then adds one labelled direct-share entry per
     * installed text/plain share activity whose package name contains an entry of R.array.apps.
     * Requires m_tinyUrl to be set, because every message ends with it.
     */
    private void doShare() {
        PackageManager pm = this.getPackageManager();
        String message = getString(R.string.take_a_look);
        String where = "Classifieds ";
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message + where + m_tinyUrl);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        // The "message/rfc822" type limits the chooser's base intent to email handlers; other apps
        // appear only through the extra intents added below.
        emailIntent.setType("message/rfc822");

        // Used only as a query for installed activities that accept plain-text sends; it is never
        // started.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(emailIntent, getString(R.string.share_via));
        Locale locale = new Locale("en");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each matching share target as a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String name = ri.activityInfo.packageName;
            // An array entry containing the "[#]" marker is matched with the marker removed, and
            // that marker adds a "#" before the site name in that app's text.
            String[] apps = getResources().getStringArray(R.array.apps);

            for (String s : apps) {
                // Matching is a case-insensitive substring test on the package name, so one
                // package can match more than one entry and be listed more than once.
                if (name.toLowerCase(locale).contains(s.toLowerCase(locale).replace("[#]", ""))) {
                    Intent shareIntent = new Intent();
                    shareIntent.setComponent(new ComponentName(name, ri.activityInfo.name));
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    if (s.contains("[#]"))
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message + " #" + where + m_tinyUrl);
                    else
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message + " " + where + m_tinyUrl);
                    // Each entry keeps the resolved activity's own label and icon, so it looks
                    // like a normal chooser target.
                    intentList.add(new LabeledIntent(shareIntent, name, ri.loadLabel(pm), ri.icon));
                }
            }
        }

        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        // The chooser starts only if something can handle it, so a device with no share handler
        // gets no crash and no feedback.
        if (openInChooser.resolveActivity(pm) != null)
            startActivity(openInChooser);
    }

    /**
     * Opens the messaging app addressed to the seller's cell number, with a body made of the
     * sms_body string, the advert title and the short link. It reads m_tinyUrl, so it runs only
     * after setTinyUrl has filled that.
     */
    private void doSMS() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String number = Utils.formatNumber(m_advert.getCell());
        intent.setData(Uri.parse("sms:" + number));
        intent.putExtra("sms_body", getString(R.string.sms_body) + m_advert.getTitle() + "\" " + m_tinyUrl);
        startActivity(intent);
    }

    /**
     * Fetches a short link for the advert on every call, then runs the named action, which
     * must be SHARE or SMS, compared with equals; any other value fetches the
     * link and does nothing. A null or empty result falls back to the advert's own URL. A null
     * body throws inside the try and ends in the generic error.
     */
    public void setTinyUrl(final String action) {
        IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<TinyUrlResult> tinyUrlResultEndPoint = lorderioService.getTinyUrl(m_advert.getId());

        tinyUrlResultEndPoint.enqueue(new Callback<TinyUrlResult>() {

            @Override
            public void onResponse(Call<TinyUrlResult> call, Response<TinyUrlResult> response) {

                try {
                    if (response.isSuccessful()) {
                        TinyUrlResult tinyUrlResult = response.body();
                        // Only a non-null, non-empty result is taken as the short link; otherwise
                        // the advert's own URL fills m_tinyUrl, so sharing still has a link.
                        if (tinyUrlResult.getResult() != null && (tinyUrlResult.getResult() == null || !tinyUrlResult.getResult().isEmpty())) {
                            m_tinyUrl = tinyUrlResult.getResult();
                        } else {
                            m_tinyUrl = m_advert.getUrl();
                        }
                        // The action runs only on a successful reply; an error status goes to
                        // showGenericError and nothing is shared.
                        if (action.equals(SHARE))
                            doShare();
                        else if (action.equals(SMS))
                            doSMS();
                    } else {
                        showGenericError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<TinyUrlResult> call, Throwable t) {
                // Connection refused or unresolved host gets the connection error; any other
                // failure gets the generic error.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
                t.printStackTrace();
            }

        });
    }

    /**
     * Needs a non-empty m_advertId. A null body toasts the failure but leaves the screen open; an
     * unsuccessful reply (an unknown id) toasts the failure and closes the screen.
     * Exceptions from initView are caught and end in the generic error.
     */
    public void loadAdvert() {
        // Fetches the advert by m_advertId; on success it becomes m_advert and goes through the
        // same title and initView path as an advert passed in the intent.
        IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<Advert> advertEndpoint = lorderioService.loadAdvert(m_advertId);

        advertEndpoint.enqueue(new Callback<Advert>() {
            @Override
            public void onResponse(Call<Advert> call, Response<Advert> response) {
                try {
                    // A non-successful status means the id is not usable, so the screen closes
                    // after the toast; a successful reply with no body keeps the screen open but
                    // empty.
                    if (response.isSuccessful()) {
                        Advert advert = response.body();
                        if (advert != null) {
                            m_advert = advert;
                            m_actionBar.setTitle(m_advert.getTitle());
                            initView(advert);
                        } else
                            loadAdvertFailed();
                    } else {
                        loadAdvertFailed();
                        finish();
                    }
                } catch (Exception e) {
                    showGenericError();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Advert> call, Throwable t) {
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
                t.printStackTrace();
            }

        });
    }

    /**
     * Posts a long, centred toast to the UI thread, so it works from any thread and even just
     * before finish.
     */
    public void loadAdvertFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = getString(R.string.ad_details_failed_to_open);
                Toast toast = Toast.makeText(AdvertDetailsScreen.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // m_mode is set only when the intent carried "advert_state"; then back goes to a fixed
        // screen, My Adverts for a logged-in user and Home otherwise, instead of popping the back
        // stack.
        if (m_mode != null) {
            Intent i;
            if (m_userLoggedIn) {
                i = new Intent(this, MyAdvertsScreen.class);
            } else {
                i = new Intent(this, HomeScreen.class);
            }
            // CLEAR_TOP brings the target screen to the front and removes the activities above it,
            // so back from there does not return to this advert.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends isActive as 1 or 0 for the current advert's id. The UI changes only after the server
     * reports "success", so a failed request leaves the previous buttons in place.
     */
    public void activateAdvert(final Boolean activate) {
        AdvertStateCriteria criteria = new AdvertStateCriteria();
        if (activate) {
            criteria.setIsActive(1);
        } else {
            criteria.setIsActive(0);
        }
        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<IdResult> addResults = advertService.setAdvertState(m_advert.getId(), criteria);
        addResults.enqueue(new Callback<IdResult>() {
            @Override
            public void onResponse(Call<IdResult> call, Response<IdResult> response) {
                // A non-successful HTTP status is not reported; nothing on screen changes.
                if (response.isSuccessful()) {
                    IdResult addResult = response.body();
                    // Success swaps each active/inactive pair, container and button, so exactly
                    // one set of state controls is visible afterwards.
                    if (addResult.getStatusMessage().equals("success")) {
                        if (activate) {
                            m_llActiveAdContainer.setVisibility(View.VISIBLE);
                            m_llInactiveAdContainer.setVisibility(View.GONE);
                            m_fabActiveAdvert.setVisibility(View.VISIBLE);
                            m_fabInactiveAdvert.setVisibility(View.GONE);

                        } else {
                            m_llInactiveAdContainer.setVisibility(View.VISIBLE);
                            m_llActiveAdContainer.setVisibility(View.GONE);
                            m_fabInactiveAdvert.setVisibility(View.VISIBLE);
                            m_fabActiveAdvert.setVisibility(View.GONE);
                        }

                    } else {
                        // Any status message other than "success" shows the server's error message
                        // as a toast.
                        showToast(addResult.getErrorMessage(), null);
                    }
                }
            }

            @Override
            public void onFailure(Call<IdResult> call, Throwable t) {
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }

    /**
     * Adds one two-column row to the given table: a label on the left and a right-aligned bold
     * value, both at 12sp. A non-null html value wins over text, so callers pass null for
     * whichever one they leave out.
     */
    public void addRow(TableLayout table, String label, String text, Spanned html) {
        TableRow row = new TableRow(this);
        TextView labelView = new TextView(this);
        // Width 0 with weight 1 gives each column half the row, whatever the text lengths.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        labelView.setLayoutParams(params);
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        row.addView(labelView);

        TextView valueView = new TextView(this);
        TableRow.LayoutParams tvParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        valueView.setLayoutParams(tvParams);
        if (html != null)
            valueView.setText(html);
        else
            valueView.setText(text);
        valueView.setGravity(Gravity.RIGHT);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        row.addView(valueView);
        // Appended at the end of the table, so rows appear in the order the callers add them.
        table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reports an ad view to the server under the advert's section, sent lower-case, with a null,
     * empty or "general" section sent as an empty string: "Motoring" becomes "motoring", and
     * "General" becomes "".
     */
    private void sendAdViewImpression(Advert advert) {
        String section = advert.getSection();
        if (section == null || section.isEmpty()) {
            section = "";
        } else {
            section = section.toLowerCase();
            if (section.equals("general"))
                section = "";
        }
        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<Void> impression = advertService.sendAdImpression(section, "adview", advert.getId());
        impression.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Any response, whatever its status, closes the progress dialog if one is open;
                // failures instead show a connection or generic error.
                if (m_progDialog != null)
                    m_progDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }

}
