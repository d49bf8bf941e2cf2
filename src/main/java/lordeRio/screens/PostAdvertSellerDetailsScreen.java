/*
 * Collects the seller's contact details and location for an advert received in the intent extras,
 * checks them, uploads the advert's local images and sends the advert to the server. A press of
 * the post button runs validateAdvert, then checkLockedDetails, then optionally checkPassword and
 * testLogin, then processImages, saveAdvert, postAdvert and finally postAdvertSuccess. Each
 * network step calls the next one from its Retrofit callback. The province, city and suburb
 * dropdowns cascade: picking a province fills the cities from the local Region and City records,
 * and picking a city fills the suburbs. m_posting keeps a post from starting twice and blocks Back
 * while it is in flight. m_token and m_processedImages carry state between the asynchronous steps.
 */
package lordeRio.screens;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.AccessToken;
import lordeRio.models.Advert;
import lordeRio.models.AdvertImage;
import lordeRio.models.City;
import lordeRio.models.KeyValue;
import lordeRio.models.Location;
import lordeRio.models.Region;
import lordeRio.models.Suburb;
import lordeRio.models.enums.AdvertModeEnum;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitInterfaces.IRetrofitImages;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.UserLockedDetailsResult;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.Utils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * An activity built on BaseScreen, which supplies the toolbar, progress dialog, user session and
 * error helpers used here. It implements OnMapReadyCallback only to keep the map it is handed.
 */
public class PostAdvertSellerDetailsScreen extends BaseScreen implements OnMapReadyCallback {

    private EditText m_etEmail;
    private CheckBox m_cbIsTrade;
    private EditText m_etTelephone;
    private TextView m_tvPreviewAd;
    private EditText m_etSellerName;

    /**
     * The advert received under the "advert" extra. The text watcher, saveAdvert and the preview
     * change it in place, and Back returns it to the caller.
     */
    private Advert m_advert;
    private Button m_btnPostAd;

    private Spinner m_spProvince;
    private Spinner m_spCity;
    private TextView m_tvCity;
    private Spinner m_spSuburb;
    private TextView m_tvSuburb;

    /**
     * Records loaded from the local store for the dropdowns currently shown; the spinners hold
     * KeyValue copies of them.
     */
    private List<City> m_cityList;
    private List<Region> m_provinceList;
    private List<Suburb> m_suburbList;

    private ScrollView m_svFormContainer;

    private TextInputLayout m_tilPassword;
    private EditText m_etPassword;

    private GoogleMap m_map;
    private TextView m_tvEmail;
    private TextView m_tvPassword;
    private AdvertModeEnum m_mode;
    private String m_advertId;

    /**
     * The first location of the incoming advert. changeProvince and changeCity preselect its city
     * and suburb from it.
     */
    private Location m_advertLocation;
    /**
     * True when the incoming advert had at least one location. It makes the dropdowns preselect
     * that location, and it stops the listeners from clearing the lower levels of m_location.
     */
    private boolean m_fromAd;

    private boolean m_regionFromSettings = false;
    /**
     * User ids the server reports as owning locked contact details. testLogin walks them by
     * m_iteration, up to m_userIdCount.
     */
    private ArrayList<String> m_userIds;
    /**
     * Smallest error code among the fields that failed validation (1 province, 2 city, 5 email, 7
     * telephone). These codes are the cases scrollToTopError handles.
     */
    private int m_topRequired;
    private int m_userIdCount = 0;
    private int m_iteration = 0;
    /**
     * Access token from a successful password login against a locked account. postAdvert sends it
     * only while the password field is visible.
     */
    private String m_token = "";

    /**
     * Images finished so far in processImages: skipped ones plus answered uploads. saveAdvert runs
     * when this reaches the image count.
     */
    private int m_processedImages;

    /**
     * Server section derived from the advert's base category in saveAdvert. Lower-cased, it
     * becomes part of the add-advert path.
     */
    private String m_section;
    private boolean m_backPressed = false;

    /**
     * True while saveAdvert or postAdvert is working. It stops a second save or post and makes
     * Back do nothing.
     */
    private boolean m_posting = false;
    /**
     * Image ids returned by this run's uploads, turned into photos in saveAdvert.
     */
    private ArrayList<String> m_postImageIds;
    private boolean m_postingImages;
    private boolean postSuccess;
    /**
     * Location built from the dropdown selections as the user picks them. Only the preview uses
     * it; saveAdvert builds its own location from the spinners.
     */
    private Location m_location;

    /**
     * Sets up the seller details form and fills it from the advert passed in the extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be inflated before any findViewById below can find them.
        setContentView(R.layout.activity_post_advert_seller_details_screen);
        initializeToolBar();

        m_spProvince = (Spinner) findViewById(R.id.pasd_spProvince);
        m_spCity = (Spinner) findViewById(R.id.pasd_spCity);
        m_spSuburb = (Spinner) findViewById(R.id.pasd_spSuburb);
        m_tvSuburb =  (TextView) findViewById(R.id.pasd_tvSuburb);

        m_spProvince  = (Spinner) findViewById(R.id.pasd_spProvince);
        m_spCity = (Spinner) findViewById(R.id.pasd_spCity);
        m_tvCity = (TextView) findViewById(R.id.pasd_tvCity);
        m_spSuburb = (Spinner) findViewById(R.id.pasd_spSuburb);
        m_tvSuburb = (TextView) findViewById(R.id.pasd_tvSuburb);
        m_etEmail  = (EditText)findViewById(R.id.pasd_etEmail);
        m_tvEmail  = (TextView)findViewById(R.id.pasd_tvEmail);
        m_tvPassword  = (TextView)findViewById(R.id.pasd_tvPassword);
        m_etTelephone = (EditText)findViewById(R.id.pasd_etTelephone);
        m_tvPreviewAd = (TextView)findViewById(R.id.pasd_tvPreviewAd);
        m_etSellerName = (EditText)findViewById(R.id.pasd_etSellerName);
        m_btnPostAd = (Button) findViewById(R.id.pasd_btnPostAd);
        m_cbIsTrade = (CheckBox) findViewById(R.id.pasd_etIsTrade);
        m_svFormContainer        = (ScrollView)   findViewById(R.id.pasd_svFomContainer);
        m_tilPassword           = (TextInputLayout) findViewById(R.id.pasd_tilPassword);
        m_etPassword = (EditText)findViewById(R.id.pasd_etPassword);

        // m_coordinatorLayout is a BaseScreen field, so it is assigned here rather than declared
        // in this class.
        m_coordinatorLayout = ((CoordinatorLayout) findViewById(R.id.pasd_clCoordinatorLayout));

        m_btnPostAd.setOnClickListener(m_saveButtonOnClickListener);
        // The touch listener consumes the touch and calls performClick on release, which is what
        // fires the click listener above.
        m_btnPostAd.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_tvPreviewAd.setOnClickListener(m_btnPreviewAdOnClickListener);

        // Must run before initView, because initView selects a province by its key and needs the
        // province adapter already filled.
        initializeScreen();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // m_advert is only ever set from these extras.
        if(bundle != null)
        {
            m_advert = (Advert)bundle.getSerializable("advert");
            initView(m_advert);
        }
    }

    /**
     * Fills the province dropdown and attaches the location dropdown listeners.
     */
    public void initializeScreen() {
        // Position 0 is a "Select" entry with an empty id. ArrayAdapter uses the position as the
        // item id, so the listeners skip id 0, and validation treats an empty id as no province
        // chosen.
        List<KeyValue> provinceItemList = new ArrayList<>();
        KeyValue selectProvinceKeyVal = new KeyValue("", "Select");
        provinceItemList.add(selectProvinceKeyVal);
        // Provinces come from all stored Region records, in the order listAll returns them.
        m_provinceList = Region.listAll(Region.class);
        for (Region region : m_provinceList) {
            String key = region.getRegionId();
            String value = region.getName();
            KeyValue item = new KeyValue(key, value);
            provinceItemList.add(item);
        }
        ArrayAdapter<KeyValue> provinceSpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertSellerDetailsScreen.this, android.R.layout.simple_spinner_item, provinceItemList);
        provinceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spProvince.setAdapter(provinceSpinnerAdapter);
        // The province listener is attached after the adapter is set. The city and suburb spinners
        // get their listeners now, although their adapters are only set later by changeProvince
        // and changeCity.
        m_spProvince.setOnItemSelectedListener(m_provinceSpinnerListener);
        m_spCity.setOnItemSelectedListener(m_citySpinnerListener);
        m_spSuburb.setOnItemSelectedListener(m_suburbSpinnerListener);
    }

    /**
     * Fills the form fields from the given advert.
     *
     * @param advert the advert being posted or edited
     */
    protected void initView(Advert advert)
    {
        // Only the first stored location is used, and only its region is selected directly.
        // Selecting it fires the province listener, which calls changeProvince; because m_fromAd
        // is set, that then picks the advert's city, and changeCity picks the suburb.
        if (advert.getLocations() != null && advert.getLocations().size()>0) {
            m_fromAd = true;
            m_advertLocation = m_advert.getLocations().get(0);
            if(m_advertLocation != null &&
                    !(m_advertLocation.getRegionId() == null) &&
                    !m_advertLocation.getRegionId().isEmpty()){
                selectSpinnerItemBySpinnerKeyValue(m_spProvince, m_advertLocation.getRegionId());
            }
        }
        m_cbIsTrade.setChecked(advert.isTrade());
        m_etEmail.setText(advert.getEmail());
        m_etTelephone.setText(advert.getCell());
        m_etSellerName.setText(advert.getSeller());


        // The watchers are attached after the setText calls above, so filling the form does not
        // write the same values back into the advert.
        m_etEmail.addTextChangedListener(formTextWatch);
        m_etTelephone.addTextChangedListener(formTextWatch);
        m_etSellerName.addTextChangedListener(formTextWatch);
    }

    /**
     * This method intializes the toolbar for the screen
     *
     */
    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.pasd_tbToolbar);
        setSupportActionBar(m_toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed while the form scrolls.
        params.setScrollFlags(0);
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getText(R.string.toolbar_heading_seller_details));
    }


    /**
     * Checks the province, the city (only while its dropdown is shown), the required email and the
     * optional telephone. Each failure is marked on its field and recorded in m_topRequired. When
     * every check passes, the locked-details check starts; otherwise the form scrolls to the
     * highest failing field.
     */
    private void validateAdvert(Boolean save){

        postSuccess = true;
        Boolean valid = true;
        // Each failure only lowers m_topRequired, so the topmost field wins. Example: no province
        // (1) and a bad email (5) give 1 after the province check; at the email check, 1 is
        // neither 0 nor above 5, so it stays 1 and the province is scrolled to.
        m_topRequired = 0;
        TextView errorText;

        KeyValue provinceKeyValue = (KeyValue)m_spProvince.getSelectedItem();
        String provinceId = provinceKeyValue.getId();
        // With simple_spinner_item the selected view is a TextView, so the error text is written
        // straight over the shown selection. setError("") adds the error icon without a message.
        errorText = (TextView) m_spProvince.getSelectedView();
        if (provinceId == null || provinceId.isEmpty()) {
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(getString(R.string.err_select_province));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 1) m_topRequired = 1;
        }
        else {
            errorText.setError(null);
        }

        // The city dropdown is hidden when the province has no cities, and then no city is
        // required.
        if (m_spCity.getVisibility() == View.VISIBLE) {
            KeyValue cityKeyValue = (KeyValue)m_spCity.getSelectedItem();
            // The city placeholder is recognised by its "Select" label, not by its empty id.
            if(cityKeyValue.getName().equals("Select")){
                errorText = (TextView) m_spCity.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);
                errorText.setText(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2) m_topRequired = 2;
            }
        }
        if (m_etEmail.getText().toString().isEmpty()) {
            m_etEmail.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 5) m_topRequired = 5;
        }
        else
        {
            if (!Utils.validateEmail(m_etEmail.getText().toString())){
                m_etEmail.setError(getString(R.string.err_invalid_email_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 5) m_topRequired = 5;
            } else {
                m_etEmail.setError(null);
            }
        }
        // The telephone is optional and is only format-checked when something was typed.
        if (!m_etTelephone.getText().toString().isEmpty()) {
            if (!Utils.validatePhoneNumber(m_etTelephone.getText().toString())){
                m_etTelephone.setError(getString(R.string.err_invalid_telephone_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 7) m_topRequired = 7;
            }
            else {
                m_etTelephone.setError(null);
            }
        }
        if(valid) {
            checkLockedDetails();
        }else{
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * This method saves the information set for the advert.
     */
    public void saveAdvert() {

    // m_posting keeps a second save from starting while one is under way.
    if (!m_posting) {
        m_posting = true;

        // A dialog is only created when none exists. It stays up until postAdvert's callbacks
        // dismiss it.
        if (m_progDialog == null) {
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();
        }

        m_advert.setEmail(m_etEmail.getText().toString());
        m_advert.setTrade(m_cbIsTrade.isChecked());

        // The section is the category type the server path is built from (/service/<section>advert,
        // lower case). The general sections, which are not listed, are General.
        String baseCategory = getBaseCategoryById(m_advert.getCategoryId());
        // Example: a base category of "Vehicles" gives "Motoring", which postAdvert sends as
        // "motoring". Any base category not matched below stays "General".
        m_section = "General";
        if (baseCategory.equals("Commercial Vehicles and Machinery")) {
            m_section = "Commercial";
        } else if (baseCategory.equals("Farming")) {
            m_section = "Farming";
        } else if (baseCategory.equals("General")) {
            m_section = "General";
        } else if (baseCategory.equals("Jobs")) {
            m_section = "Jobs";
        } else if (baseCategory.equals("Vehicles")) {
            m_section = "Motoring";
        } else if (baseCategory.equals("Property")) {
            m_section = "Property";
        } else if (baseCategory.equals("Spares")) {
            m_section = "Spares";
        }
        m_advert.setSection(m_section);



        // The cell is only overwritten when a number was typed. setTel further down always takes
        // the field's text, even when it is empty.
        if (!m_etTelephone.getText().toString().isEmpty()) {
            m_advert.setCell(m_etTelephone.getText().toString());
        }
        m_advert.setSeller(m_etSellerName.getText().toString());
        // The location is rebuilt from the current spinner selections, and a placeholder with an
        // empty id adds nothing at its level. The suburb is only read while its dropdown is shown.
        // getSelectedItem gives null for a spinner whose adapter was cleared, hence the null
        // checks.
        KeyValue suburbKeyValue = null;

        KeyValue provinceKeyValue = (KeyValue)m_spProvince.getSelectedItem();
        Location location = new Location();

        if (m_spSuburb.getVisibility() == View.VISIBLE) {
            suburbKeyValue = (KeyValue)m_spSuburb.getSelectedItem();
            if (suburbKeyValue != null) {
                String suburbId = suburbKeyValue.getId();
                if (!suburbId.isEmpty()) {
                    location.setSuburbId(suburbId);
                    location.setSuburb(suburbKeyValue.getName());
                }
            }
        }
        KeyValue cityKeyValue = (KeyValue)m_spCity.getSelectedItem();
        if (cityKeyValue != null) {
            String cityId = cityKeyValue.getId();
            if (!cityId.isEmpty()) {
                location.setCityId(cityId);
                location.setCity(cityKeyValue.getName());
            }
        }
        String regionId = provinceKeyValue.getId();
        if(!regionId.isEmpty()) {
            location.setRegionId(regionId);
            location.setRegion(provinceKeyValue.getName());
        }

        // The advert's locations are replaced by this single location.
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(location);
        m_advert.setLocations(locations);

    // The image ids returned by the uploads are turned into photos and appended to the advert's
    // existing photos (those an edit keeps; processImages empties a new advert's).
    ArrayList<String> newPhotos = m_advert.getPhotosFromImageIds(m_postImageIds);
    m_advert.addPhotos(newPhotos);
    m_advert.setEmail(m_etEmail.getText().toString());
    m_advert.setTel(m_etTelephone.getText().toString());

        //Add userId to Post object
    if (m_userLoggedIn) {
        m_advert.setUserId(m_userId);
    }


    // postAdvert checks the same flag and would do nothing if it were still set. postAdvert sets
    // it again until the server answers.
    m_posting = false;
        postAdvert();
    }
}

    /**
     * Sends the advert to the server: updates it when it already has an id,
     * otherwise adds it as a new advert.
     */
    @Override
    public void postAdvert() {
        // Guarded by m_posting like saveAdvert, so only one request is in flight. Both callbacks
        // clear the flag and dismiss the progress dialog.
        if (!m_posting)
        {
            m_posting = true;
            if (m_userLoggedIn)
            {
                m_advert.setUserId(getCurrentUserId());
            }

            // An advert that already has an id is being edited; that edit is reported to
            // analytics.
            if (m_advert.getId() != null && !m_advert.getId().isEmpty())
            {
                AnalyticsUtils.sendAction((Application) getApplication(), "BasePostAdvertScreen", "PostAd.Fill.AdDetails");
            }

            // Use the token from the password check when the seller's details are locked
            String bearer = "Bearer ";
            // A visible password field means the details belong to a locked account. testLogin's
            // token is then used instead of the session token. Example: after a successful
            // password check the header is "Bearer " followed by m_token.
            if(m_tilPassword.getVisibility() == View.VISIBLE){
                bearer+=m_token;
            }else {
                bearer+=getUserToken();
            }

            IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
            Call<Advert> addResults ;
            // An existing id updates that advert. Otherwise the advert is added under its
            // lower-cased section, for example "motoring".
            if (m_advert.getId() != null && !m_advert.getId().isEmpty())
            {
                addResults = advertService.putAdvert(bearer, m_advert, m_advert.getId());
            }
            else
            {
                addResults = advertService.addAdvert(bearer, m_section.toLowerCase(), m_advert);

            }

            addResults.enqueue(new retrofit2.Callback<Advert>() {
                @Override
                public void onResponse(Call<Advert> call, Response<Advert> response) {
                    m_posting = false;
                    if (m_progDialog != null) {
                        m_progDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        // Only a 200 response counts as posted. Any other 2xx code shows the
                        // generic error.
                        if (response.code() == 200) {
                            Advert addResult = response.body();
                            m_advertId = addResult.getId();
                            postAdvertSuccess(addResult);
                        } else {
                            showGenericError();
                        }
                    } else {

                        // error case
                        switch (response.code()) {
                            // A 401 sends the user to log in again, tagged with "PostAdvert".
                            case 401: //un authorized
                                reLogin("PostAdvert");
                                break;
                            default:
                                showGenericError();
                                postSuccess = false;
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(Call<Advert> call, Throwable t) {
                    m_posting = false;
                    if (m_progDialog != null) {
                        m_progDialog.dismiss();
                    }
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {//IO Error
                        showConnectionError(true, null);
                        postSuccess = false;
                    } else {
                        showGenericError();
                        postSuccess = false;
                    }
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * The work is posted to a Handler so it runs after the current event, once the error states
     * set by validateAdvert are in place. Each code scrolls the form to its field and focuses it.
     * A code with no case, such as 0, does nothing.
     */
    private final void scrollToTopError(final int errorCode) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                int top = 0;
                View focusedView = getCurrentFocus();
                if (focusedView != null) focusedView.clearFocus();

                switch (errorCode) {
                    case 1:
                        View provinceSpinner = findViewById(R.id.pasd_spProvince);
                        int yOffSet = provinceSpinner.getTop();
                        top = yOffSet;
                        m_svFormContainer.scrollTo(0, top);
                        m_spProvince.requestFocus();
                        break;
                    case 2:
                        View citySpinner = findViewById(R.id.pasd_spCity);
                        yOffSet = citySpinner.getTop();
                        top = yOffSet;
                        m_svFormContainer.scrollTo(0, top);
                        m_spCity.requestFocus();
                        break;
                    case 5:
                        View etEmail = findViewById(R.id.pasd_etEmail);
                        yOffSet = etEmail.getTop();
                        top = yOffSet;
                        m_svFormContainer.scrollTo(0, top);
                        m_etEmail.requestFocus();
                        break;
                    case 6:
                        View etPassword = findViewById(R.id.pasd_etPassword);
                        yOffSet = etPassword.getTop();
                        top = yOffSet;
                        m_svFormContainer.scrollTo(0, top);
                        m_etPassword.requestFocus();
                        break;
                    case 7:
                        View etTelephone = findViewById(R.id.pasd_etTelephone);
                        // The telephone is scrolled to by its bottom edge, while the other fields
                        // use their top edge.
                        yOffSet = etTelephone.getBottom();
                        top = yOffSet;
                        m_svFormContainer.scrollTo(0, top);
                        m_etTelephone.requestFocus();
                        break;
                }
            }
        });
    }

    /**
     * Clears the city and suburb dropdowns and fills the city dropdown with the cities of
     * the given province. Hides the city and suburb dropdowns when the province has no cities.
     *
     * @param provinceID The id of the selected province
     */
    public void changeProvince(String provinceID){
        // Both adapters are cleared first, so a city or suburb from the previous province cannot
        // stay selected.
        m_spSuburb.setAdapter(null);
        m_spCity.setAdapter(null);
        // Cities are looked up in the local store by the region id of the chosen province.
        m_cityList = City.find(City.class, "region_id = ?", provinceID);
        if (m_cityList.size()>0){
            List<KeyValue> cityItemList = new ArrayList<>();
            KeyValue selectCityKeyVal = new KeyValue("", "Select");
            cityItemList.add(selectCityKeyVal);
            for (City city : m_cityList) {
                String key = city.getCityId();
                String value =  city.getName();
                KeyValue item = new KeyValue(key, value);
                cityItemList.add(item);
            }
            ArrayAdapter<KeyValue> citySpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertSellerDetailsScreen.this, android.R.layout.simple_spinner_item, cityItemList);
            citySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spCity.setAdapter(citySpinnerAdapter);
            m_spCity.requestFocus();
            // For an advert that came with a location, its city is preselected; this fires the
            // city listener, which fills the suburbs.
            if (m_fromAd ) {
                if (m_advertLocation.getCityId() == null || m_advertLocation.getCityId().isEmpty()) {
                    m_regionFromSettings = false;
                } else {
                    selectSpinnerItemBySpinnerKeyValue(m_spCity, m_advertLocation.getCityId());
                }
            }
            m_spCity.setVisibility(View.VISIBLE);
            m_tvCity.setVisibility(View.VISIBLE);
        }
        else {
            // A province with no cities hides the city and suburb dropdowns with their labels.
            // validateAdvert and saveAdvert then skip them.
            m_spSuburb.setVisibility(View.GONE);
            m_tvSuburb.setVisibility(View.GONE);
            m_spCity.setVisibility(View.GONE);
            m_tvCity.setVisibility(View.GONE);
        }
    }
    /**
     * Fills the suburb dropdown with the suburbs of the given city. Clears the suburb dropdown
     * when cityID is empty and hides it when the city has no suburbs.
     *
     * @param cityID The id of the selected city
     */
    public void changeCity(String cityID) {
        // An empty city id only clears the suburb list and leaves its visibility as it was.
        if (cityID.isEmpty()){
            m_spSuburb.setAdapter(null);
        }
        else{
            // Suburbs are looked up in the local store by city id. The dropdown and its label are
            // shown only when the city has some.
            m_suburbList = Suburb.find(Suburb.class, "city_id = ?", cityID);
            if (m_suburbList.size()>0){
                m_spSuburb.setVisibility(View.VISIBLE);
                m_tvSuburb.setVisibility(View.VISIBLE);
                List<KeyValue> suburbItemList = new ArrayList<>();
                KeyValue selectSuburbKeyVal = new KeyValue("", "Select");
                suburbItemList.add(selectSuburbKeyVal);
                for (Suburb suburb : m_suburbList) {
                    String key = suburb.getSuburbId();
                    String value =  suburb.getName();
                    KeyValue item = new KeyValue(key, value);
                    suburbItemList.add(item);
                }
                ArrayAdapter<KeyValue> suburbSpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertSellerDetailsScreen.this, android.R.layout.simple_spinner_item, suburbItemList);
                suburbSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_spSuburb.setAdapter(suburbSpinnerAdapter);
                m_spSuburb.requestFocus();
                if (m_fromAd ) {

                    if (!(m_advertLocation.getSuburbId() == null) && !m_advertLocation.getSuburbId().isEmpty()) {
                                    selectSpinnerItemBySpinnerKeyValue(m_spSuburb, m_advertLocation.getSuburbId());
                    }
                }
            }
            else{
                m_spSuburb.setVisibility(View.GONE);
                m_tvSuburb.setVisibility(View.GONE);
            }
                    m_regionFromSettings = false;
        }
    }

    /**
     * Callback for when the GoogleMap is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored so it can be used later.
        m_map = googleMap;
    }

    /**
     * Checks whether the entered contact details are locked to an account. If they are,
     * the password field is shown or the entered password is checked; otherwise the images
     * are uploaded and the advert is saved.
     */
    protected void checkLockedDetails(){
        // When the entered email is the logged-in user's own, no lock check is needed. The
        // password field is hidden, so postAdvert uses the session token.
        if(getUserEmail().equals(m_etEmail.getText().toString())){
            m_tvPassword.setVisibility(View.GONE);
            m_tilPassword.setVisibility(View.GONE);
            processImages();
        }
        else if(m_etEmail.getText().length() > 0) {
            IRetrofitUsers lorderioService = Settings.getRetrofit().create(IRetrofitUsers.class);
            // The server is asked whether this email and telephone are locked to one or more
            // accounts.
            final Call<UserLockedDetailsResult> lockedDetails = lorderioService.getLockedDetails(m_etEmail.getText().toString(), m_etTelephone.getText().toString());
            lockedDetails.enqueue(new retrofit2.Callback<UserLockedDetailsResult>() {
                @Override
                public void onResponse(Call<UserLockedDetailsResult> call, Response<UserLockedDetailsResult> response) {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            UserLockedDetailsResult lockedDetailsResult = response.body();
                            if (lockedDetailsResult.isLocked()) {
                                // The first press of post on locked details only reveals the
                                // password field. The next press runs validation again and reaches
                                // here with a password to try.
                                if(m_tilPassword.getVisibility() == View.VISIBLE && !m_etPassword.getText().toString().isEmpty()){
                                    checkPassword(true, lockedDetailsResult.getUserIds());
                                }
                                else {
                                    m_tvPassword.setVisibility(View.VISIBLE);
                                    m_tilPassword.setVisibility(View.VISIBLE);
                                    m_tilPassword.requestFocus();
                                }
                            } else {
                                // Details that are not locked hide the password field again, so
                                // postAdvert falls back to the session token.
                                m_tvPassword.setVisibility(View.GONE);
                                m_tilPassword.setVisibility(View.GONE);
                                processImages();
                            }
                        } else {
                            showGenericError();
                        }
                    } else {
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<UserLockedDetailsResult> call, Throwable t) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {//IO Error
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        }
    }

    /**
     * Tries the entered password against the user ids that lock these details, starting at the
     * first.
     */
    protected void checkPassword(Boolean save, final ArrayList<String> userIds){
        // Resets the walk through the returned ids and tries the first one. m_iteration and
        // m_userIdCount drive the retries in testLogin.
        m_userIds = userIds;
        m_iteration = 0;
        String userId = m_userIds.get(m_iteration);
        m_userIdCount = m_userIds.size();
        testLogin(userId);
    }

    // Tries the entered password against each user id in turn until one logs in
    private void testLogin(String userId){
        // Logs in with the client_credentials grant, using an authorization header built by Utils
        // from the user id and the entered password. A success stores the token and continues to
        // the image uploads.
        String password = m_etPassword.getText().toString();
        String authHeader = Utils.getAuthorizationHeader(userId, password);
        Call<AccessToken> login = Settings.getRetrofit().create(IRetrofitUsers.class).login(authHeader, "client_credentials");
        login.enqueue(new retrofit2.Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                if (m_progDialog != null) {
                    m_progDialog.dismiss();
                }
                try {
                    if (response.isSuccessful()) {
                        AccessToken loginResult = response.body();
                        m_token = loginResult.getAccessToken();
                        processImages();
                    } else if (response.code() == 400) {
                        // A 400 moves on to the next id until the last one has failed. Example:
                        // with three ids, the failures at iterations 0 and 1 retry with ids 1 and
                        // 2. The failure at iteration 2 equals 3 - 1 and shows "Wrong password".
                        if (m_iteration == m_userIdCount-1) {
                            m_tvPassword.setText("Wrong password");
                            m_etPassword.requestFocus();
                        }
                        else{
                            m_iteration++;
                            testLogin(m_userIds.get(m_iteration));
                        }
                    } else {
                        // Any other unsuccessful code stops the walk at once without trying the
                        // remaining ids.
                        m_tvPassword.setText("Wrong password");
                        m_etPassword.requestFocus();
                    }
                }
                catch (Exception ex) {
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }

    public void processImages()
    {

        // Prepares the advert's photo list, then uploads each image that has a local file.
        // saveAdvert runs once every image is counted, or at once when there are no images.
        ArrayList<AdvertImage> advertImages = m_advert.getImages();
        // For an edit, the photos are reset to the URLs of the images marked UNCHANGED. The advert
        // model then handles its unchanged and deleted images.
        if (m_advert.getId() != null && !m_advert.getId().isEmpty() && advertImages != null)//edit, with its images listed
        {
            ArrayList<String> unchangedPhotos = new ArrayList<String>();
            m_advert.setPhotos(new ArrayList<String>());

            if (advertImages != null)
            {
                for (AdvertImage adImage : advertImages)
                {
                    if (adImage.getState() == AdvertImage.STATE.UNCHANGED)
                    {
                        unchangedPhotos.add(adImage.getUrl());
                    }
                }
            }
            m_advert.addPhotos(unchangedPhotos);
            m_advert.processUnchangedImages();
            m_advert.processDeleteImages();
        }
        else if (m_advert.getId() == null || m_advert.getId().isEmpty())//new: its photos are this run's uploads only
        {
            m_advert.setPhotos(new ArrayList<String>());
        }


        // Each run starts a fresh id list and a new GUID. Every upload in the run is sent with
        // that same GUID.
        m_postImageIds = new ArrayList<String>();
        m_advert.setGuid(UUID.randomUUID().toString());

        m_processedImages = 0;

        if (advertImages != null && advertImages.size() > 0) {
            for (int i = 0; i < advertImages.size(); i++) {

                String image = advertImages.get(i).getImage();

                // An image with no local file (a web photo not downloaded) is not uploaded and
                // counts as processed.
                if (image == null || !new File(image).exists()) {
                    m_processedImages++;
                }
                if (image != null)
                {
                    File imgFile = new File(image);
                    if (imgFile.exists()) {


                        File file = new File(imgFile.getAbsolutePath());


                        // The part name carries the file name of the multipart upload
                        Map<String, RequestBody> map = new HashMap<>();
                        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpg"), file);
                        // The part key carries extra text, so the multipart header Retrofit writes
                        // from it names the part "image" and adds the file name.
                        map.put("image\"; filename=\"tst.jpg", fileBody);

                        IRetrofitImages imageService = Settings.getImagesRetrofit().create(IRetrofitImages.class);
                        Call<ArrayList<String>> imageResults = imageService.uploadImage(map, m_advert.getGuid());

                        imageResults.enqueue(new retrofit2.Callback<ArrayList<String>>() {
                            @Override
                            public void onResponse(Call<ArrayList<String>> call, Response<ArrayList<String>> response) {

                                m_processedImages++;
                                if (response.isSuccessful()) {
                                    ArrayList<String> imageIds = response.body();
                                    if (imageIds != null && imageIds.size() > 0) {
                                        // Only the first id of each upload response is kept.
                                        m_postImageIds.add(imageIds.get(0));
                                    }
                                    if (m_processedImages == advertImages.size()) {
                                        saveAdvert();
                                    }
                                } else {
                                    showGenericError();
                                    postSuccess = false;
                                }

                            }


                            @Override
                            public void onFailure(Call<ArrayList<String>> call, Throwable t) {
                                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                    showConnectionError(true, null);
                                } else {
                                    showGenericError();
                                }
                                postSuccess = false;
                            }
                        });
                    }
                }


            }
            // Nothing left to upload: every image was counted above.
            if (m_processedImages == advertImages.size()) {
                saveAdvert();
            }
        }
        else
        {
            saveAdvert();
        }

    }

    /**
     * Opens the PostAdvertSuccessScreen in a new task and closes this screen.
     */
    protected void postAdvertSuccess(Advert advert){
        // NEW_TASK with CLEAR_TASK removes this screen and those below it, so Back from the
        // success screen does not return to the form.
        Intent i = new Intent(PostAdvertSellerDetailsScreen.this, PostAdvertSuccessScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle args = new Bundle();
        args.putSerializable("advert", advert);
        args.putSerializable("advert_state", m_mode);
        i.putExtras(args);
        startActivity(i);
        finish();
    }

    protected AdapterView.OnItemSelectedListener m_provinceSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            // Id 0 is the "Select" placeholder, so choosing it changes nothing.
            if (id != 0) {
                // m_location is created on the first real province choice. The city and suburb
                // listeners then write into it.
                if (m_location == null) {
                    m_location = new Location();
                }
                KeyValue keyValue = (KeyValue)adapterView.getSelectedItem();
                m_location.setRegionId(keyValue.getId());
                m_location.setRegion(keyValue.getName());
                // For a new advert, a province change clears the city and suburb so the preview
                // shows no stale location. For an advert that came with a location, they are kept
                // while its stored choices are preselected.
                if(!m_fromAd) {
                    m_location.setCity(null);
                    m_location.setCityId(null);
                    m_location.setSuburb(null);
                    m_location.setSuburbId(null);
                }
                changeProvince(keyValue.getId());
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    protected AdapterView.OnItemSelectedListener m_citySpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            if (id != 0) {
                KeyValue keyValue = (KeyValue) adapterView.getSelectedItem();
                // Writes the chosen city into m_location and, when not from an advert, clears the
                // suburb. changeCity then fills the suburb dropdown for this city.
                m_location.setCityId(keyValue.getId());
                m_location.setCity(keyValue.getName());
                if(!m_fromAd) {
                    m_location.setSuburb(null);
                    m_location.setSuburbId(null);
                }
                changeCity(keyValue.getId());
            }
        }
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    protected AdapterView.OnItemSelectedListener m_suburbSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            if (id != 0) {
                // Records the chosen suburb in m_location for the preview.
                KeyValue keyValue = (KeyValue)adapterView.getSelectedItem();
                m_location.setSuburbId(keyValue.getId());
                m_location.setSuburb(keyValue.getName());
            }
        }
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    /**
     * One watcher serves three fields. It finds the changed field by comparing Editable identity
     * and copies that field's text into the advert straight away, keeping m_advert current for the
     * preview and for Back.
     */
    TextWatcher formTextWatch = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable == m_etEmail.getEditableText()){
                m_advert.setEmail(m_etEmail.getText().toString());
            }
            else if (editable == m_etTelephone.getEditableText()) {
                m_advert.setCell(m_etTelephone.getText().toString());
            }else if (editable == m_etSellerName.getEditableText()) {
                m_advert.setSeller(m_etSellerName.getText().toString());
            }

        }
    };

    /**
     * OnTouch listener to hide soft keyboard if available when the button is clicked
     */
    protected View.OnTouchListener m_hideKeyboardOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On press the keyboard is hidden. If there is no focused view, the lookup throws and
            // the fallback passes the token of a new unattached view. Returning true consumes
            // every event, so the click only happens through performClick on release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    try {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }catch(Exception e){
                        imm.hideSoftInputFromWindow(new View(PostAdvertSellerDetailsScreen.this).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.performClick();
                    break;
                }
                default: {
                    break;
                }
            }

            return true;
        }
    };

    protected View.OnClickListener m_btnPreviewAdOnClickListener =  new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The preview gets the advert with the location built from the dropdown choices and
            // the current field text. m_location is only created once a province is chosen.
            Bundle bundle = new Bundle();

            ArrayList<Location> locations = new ArrayList<>();
            locations.add(m_location);

            m_advert.setLocations(locations);
            m_advert.setCell(m_etTelephone.getText().toString());
            m_advert.setEmail(m_etEmail.getText().toString());
            m_advert.setSeller(m_etSellerName.getText().toString());

            Intent i = new Intent(PostAdvertSellerDetailsScreen.this, AdvertPreviewScreen.class);
            bundle.putSerializable("advert",  m_advert);
            bundle.putString("name", m_etSellerName.getText().toString());
            i.putExtras(bundle);
            startActivity(i);
        }
    };

    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            // Starts the chain: validation, then the lock check, then the uploads, then the post.
            validateAdvert(true);
        }
    };

    @Override
    public void onBackPressed() {
        // Back does nothing while a save or post is in flight. Otherwise it returns the advert so
        // the caller keeps the edits made here.
        if (!m_posting) {
            Intent result = new Intent();
            result.putExtra("advert", m_advert);
            // The advert goes back to the caller so edits made here are kept. Back is ignored
            // while a post is in flight.
            setResult(RESULT_OK, result);
            finish();
        }
    }


}
