/*
 * Runs a form for creating a saved-search alert: the user enters a name, keyword, an email when
 * shown, a category and optionally a location and price range, and the form sends it to a remote
 * alerts service. onCreate binds the views, fills the category and province spinners from locally
 * stored records and attaches the listeners. Picking a category, province or city rebuilds the
 * dependent spinner through changeCategory, changeProvince or changeCity, which share the cached
 * lists and the spinners' visibility. The save button calls subscribe, which either records the
 * first failing field in m_topRequired for scrollToTopError or builds the request, sends it
 * asynchronously and opens a success screen when the reply succeeds.
 */
package lordeRio.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Category;
import lordeRio.models.City;
import lordeRio.models.KeyValue;
import lordeRio.models.Region;
import lordeRio.models.SearchCriteria;
import lordeRio.models.Suburb;
import lordeRio.models.criteria.SubscriptionCriteria;
import lordeRio.retrofitInterfaces.IRetrofitAlerts;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAlertsAddScreen extends BaseScreen {
    /**
     * Records loaded for the spinners; each spinner shows KeyValue entries built from these, and
     * the sub-category, city and suburb lists are reloaded whenever their parent selection
     * changes.
     */
    private List<Category> m_categoryList;
    private List<Region> m_provinceList;
    private List<City> m_cityList;
    private List<Suburb> m_suburbList;
    private List<Category> m_subCategoryList;
    private EditText m_etKeyword;
    private EditText m_etName;
    private EditText m_etEmail;
    private EditText m_etMaxPrice;
    private EditText m_etMinPrice;
    private Spinner m_spCategory;
    private Spinner m_spSubCategory;
    private Spinner m_spProvince;
    private Spinner m_spCity;
    private Spinner m_spSuburb;
    private ImageButton m_iBtnSave;
    private TextInputLayout m_tilMaxPrice;
    private TextInputLayout m_tilMinPrice;
    private TextInputLayout m_tilKeyword;
    private TextInputLayout m_tilName;
    private TextInputLayout m_tilEmail;

    /**
     * Labels shown and hidden together with their spinners, so an empty level of the cascade
     * leaves no orphan caption.
     */
    private TextView m_tvSuburb;
    private TextView m_tvCity;
    private ScrollView m_svFormContainer;
    private TextView m_tvSubCategory;
    private FloatingActionButton m_fabAddAlert;
    /**
     * Code of the field scrollToTopError should jump to: 0 none, 1 name, 2 email, 3 keyword, 4
     * category, 5 min price, 6 max price; subscribe resets it to 0 on each save and keeps the
     * smallest failing code.
     */
    private int m_topRequired;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_my_alerts_add_screen);

        m_etKeyword = (EditText) findViewById(R.id.maas_etKeyword);
        m_etName = (EditText) findViewById(R.id.maas_etName);
        m_etEmail = (EditText) findViewById(R.id.maas_etEmail);
        m_etMaxPrice = (EditText) findViewById(R.id.maas_etMaxPrice);
        m_tilMaxPrice = (TextInputLayout) findViewById(R.id.maas_tilMaxPrice);
        m_etMinPrice = (EditText) findViewById(R.id.maas_etMinPrice);
        m_tilMinPrice = (TextInputLayout) findViewById(R.id.maas_tilMinPrice);
        m_tilKeyword = (TextInputLayout) findViewById(R.id.maas_tilKeyword);
        m_tilName = (TextInputLayout) findViewById(R.id.maas_tilName);
        m_tilEmail = (TextInputLayout) findViewById(R.id.maas_tilEmail);
        m_tvSuburb = (TextView) findViewById(R.id.maas_tvSuburb);
        m_tvCity = (TextView) findViewById(R.id.maas_tvCity);

        m_spCategory = (Spinner) findViewById(R.id.maas_spCategory);
        m_spSubCategory = (Spinner) findViewById(R.id.maas_spSubCategory);
        m_spProvince = (Spinner) findViewById(R.id.maas_spProvince);
        m_spCity = (Spinner) findViewById(R.id.maas_spCity);
        m_spSuburb = (Spinner) findViewById(R.id.maas_spSuburb);

        m_iBtnSave = (ImageButton) findViewById(R.id.maas_ibAlertsSave);
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mas_clCoordinatorLayout);
        m_svFormContainer = (ScrollView) findViewById(R.id.maas_svFomContainer);
        m_tvSubCategory = (TextView) findViewById(R.id.maas_tvSubCategory);
        m_fabAddAlert = (FloatingActionButton) findViewById(R.id.maas_fabAddAlert);
        // The add-alert button is hidden on this screen; saving goes through the toolbar image
        // button instead.
        m_fabAddAlert.setVisibility(View.GONE);

        // The sub-category and suburb spinners get no selection listener because nothing depends
        // on their choice until save.
        m_spCategory.setOnItemSelectedListener(m_categorySpinnerListener);
        m_spProvince.setOnItemSelectedListener(m_provinceSpinnerListener);
        m_spCity.setOnItemSelectedListener(m_citySpinnerListener);

        // The touch listener hides the soft keyboard before the spinner opens, so the dropdown is
        // not covered by it.
        m_spCategory.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spSubCategory.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spProvince.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spCity.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spSubCategory.setOnTouchListener(m_hideKeyboardOnTouchListener);

        // Spinners must be focusable for the requestFocus calls in changeProvince, changeCity and
        // scrollToTopError to move focus onto them.
        m_spCategory.setFocusable(true);
        m_spSubCategory.setFocusable(true);
        m_spProvince.setFocusable(true);
        m_spCity.setFocusable(true);
        m_spSubCategory.setFocusable(true);
        m_spSuburb.setFocusable(true);

        m_iBtnSave.setVisibility(View.VISIBLE);
        m_iBtnSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_iBtnSave.setOnClickListener(m_saveButtonOnClickListener);

        m_spSubCategory.setOnTouchListener(m_hideKeyboardOnTouchListener);


        /* get categories to set up spinner */
        m_categoryList = Category.find(Category.class, "parent_id = ''");
        List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
        // Every spinner starts with a placeholder whose id is "0" and label empty; the "> 0"
        // checks elsewhere treat it as no selection.
        categoryItemList.add(new KeyValue("0", ""));
        for (Category category : m_categoryList) {
            String key = category.getCategoryId();
            String value = category.getName();
            categoryItemList.add(new KeyValue(key, value));
        }

        ArrayAdapter<KeyValue> categorySpinnerAdapter = new ArrayAdapter<KeyValue>(this,
                android.R.layout.simple_spinner_item, categoryItemList);
        categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Attaching the adapter makes the spinner report its first selection, which sends the
        // placeholder "0" to changeCategory and so hides the sub-category row at start.
        m_spCategory.setAdapter(categorySpinnerAdapter);


        /* get provinces to set up spinner */
        m_provinceList = Region.find(Region.class, "country_id = ?", "1");
        List<KeyValue> provinceItemList = new ArrayList<KeyValue>();
        provinceItemList.add(new KeyValue("0", ""));
        for (Region region : m_provinceList) {
            String key = region.getRegionId();
            String value = region.getName();
            provinceItemList.add(new KeyValue(key, value));
        }

        ArrayAdapter<KeyValue> provinceSpinnerAdapter = new ArrayAdapter<KeyValue>(this,
                android.R.layout.simple_spinner_item, provinceItemList);
        provinceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spProvince.setAdapter(provinceSpinnerAdapter);

        // Must run after setContentView because it looks up the toolbar in the inflated layout.
        initializeToolBar();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Show the email field when the user is not logged in
        if (m_userLoggedIn == false) {
            // The email field is only revealed here, and subscribe validates email only while it
            // is visible, so a logged-in user is never asked for one.
            m_tilEmail.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This method repopulates the subcategory spinner according to the selected category. If no
     * category is selected, the subcategory spinner is hidden
     *
     * @param categoryID
     */
    public void changeCategory(String categoryID)
    {
         /* set sub-categories for spinner depending on category */

        if (Integer.valueOf(categoryID) > 0) {

            // A category id greater than zero loads its children; for example choosing id "5"
            // queries categories whose parent id is "5".
            m_subCategoryList = Category.find(Category.class, "parent_id = ?", categoryID);

            // The sub-category spinner is rebuilt and shown only when at least one child exists.
            if (m_subCategoryList.size() > 0) {
                List<KeyValue> subCategoryItemList = new ArrayList<KeyValue>();
                subCategoryItemList.add(new KeyValue("0", ""));
                for (Category category : m_subCategoryList) {
                    String key = category.getCategoryId();
                    String value = category.getName();
                    subCategoryItemList.add(new KeyValue(key, value));
                }

                ArrayAdapter<KeyValue> subCategorySpinnerAdapter = new
                        ArrayAdapter<KeyValue>(this,
                        android.R.layout.simple_spinner_item,
                        subCategoryItemList);
                subCategorySpinnerAdapter.setDropDownViewResource(android.R.layout
                        .simple_spinner_dropdown_item);
                m_spSubCategory.setAdapter(subCategorySpinnerAdapter);
                m_spSubCategory.setVisibility(View.VISIBLE);
                m_tvSubCategory.setVisibility(View.VISIBLE);

            }
        } else /* set no value and hide subcategory */
        {
            m_spSubCategory.setVisibility(View.GONE);
            m_tvSubCategory.setVisibility(View.GONE);
            // Dropping the adapter makes getSelectedItem return null, which subscribe checks
            // before reading a sub-category.
            m_spSubCategory.setAdapter(null);
        }
    }

    public void changeProvince (String provinceID)
    {
        // Clearing both dependent spinners first means a city or suburb from the previously chosen
        // province can never be submitted with the new one.
        m_spSuburb.setAdapter(null);
        m_spCity.setAdapter(null);
        m_spSuburb.setVisibility(View.GONE);
        m_tvSuburb.setVisibility(View.GONE);

        // The id comes from a KeyValue key and is parsed as an integer, so the placeholder "0"
        // takes the hide branch.
        if (Integer.valueOf(provinceID) > 0) {
            m_cityList = City.find(City.class, "region_id = ?", provinceID);

            // With no cities the city spinner keeps its visibility but has no adapter, so its
            // selected item is null at save time.
            if (m_cityList.size() > 0) {
                List<KeyValue> cityItemList = new ArrayList<KeyValue>();
                cityItemList.add(new KeyValue("0", ""));
                for (City city : m_cityList) {
                    String key = city.getCityId();
                    String value = city.getName();
                    cityItemList.add(new KeyValue(key, value));
                }

                ArrayAdapter<KeyValue> citySpinnerAdapter = new
                        ArrayAdapter<KeyValue>(this,
                        android.R.layout.simple_spinner_item,
                        cityItemList);
                citySpinnerAdapter.setDropDownViewResource(android.R.layout
                        .simple_spinner_dropdown_item);
                m_spCity.setAdapter(citySpinnerAdapter);
                // Moving focus to the newly filled spinner guides the user to the next level of
                // the location cascade.
                m_spCity.requestFocus();
                m_spCity.setVisibility(View.VISIBLE);
                m_tvCity.setVisibility(View.VISIBLE);

            }
        } else
        {
            m_spCity.setVisibility(View.GONE);
            m_tvCity.setVisibility(View.GONE);
        }
    }

    public void changeCity (String cityID)
    {
        // Same cascade rule as changeProvince one level down: a positive city id loads its
        // suburbs, the placeholder hides the suburb row.
        if (Integer.valueOf(cityID) > 0) {
            m_suburbList = Suburb.find(Suburb.class, "city_id = ?", cityID);

            if (m_suburbList.size() > 0) {
                // The suburb row is shown only when the city has suburbs; subscribe reads the
                // suburb only while this spinner is visible.
                m_spSuburb.setVisibility(View.VISIBLE);
                m_tvSuburb.setVisibility(View.VISIBLE);
                List<KeyValue> suburbItemList = new ArrayList<KeyValue>();
                suburbItemList.add(new KeyValue("0", ""));
                for (Suburb suburb : m_suburbList) {
                    String key = suburb.getSuburbId();
                    String value = suburb.getName();
                    suburbItemList.add(new KeyValue(key, value));
                }

                ArrayAdapter<KeyValue> suburbSpinnerAdapter = new
                        ArrayAdapter<KeyValue>(this,
                        android.R.layout.simple_spinner_item,
                        suburbItemList);
                suburbSpinnerAdapter.setDropDownViewResource(android.R.layout
                        .simple_spinner_dropdown_item);
                m_spSuburb.setAdapter(suburbSpinnerAdapter);
                m_spSuburb.requestFocus();

            } else /* hide suburb */ {
                m_spSuburb.setVisibility(View.GONE);
                m_tvSuburb.setVisibility(View.GONE);
            }
        } else
        {
            m_spSuburb.setAdapter(null);
            m_spSuburb.setVisibility(View.GONE);
            m_tvSuburb.setVisibility(View.GONE);
        }
    }

    /**
     * Validates every field in one pass so all errors are shown at once, then either sends the
     * alert or scrolls to the first failing field.
     */
    private void subscribe() {
        SubscriptionCriteria criteria = new SubscriptionCriteria();
        Boolean valid = true;

        // Reset per save so a code from an earlier failed attempt cannot survive once that field
        // is fixed.
        m_topRequired = 0;

        if (m_etName.getText().toString().isEmpty()) {
            m_tilName.setError(this.getString(R.string.err_required_field));
            valid = false;
            // Keeps the smallest code seen: if keyword fails (3) and then email fails (2), the
            // value becomes 2; if name fails (1) first, no later field replaces it.
            if (m_topRequired == 0 || m_topRequired > 1) {
                m_topRequired = 1;
            }
        } else {
            m_tilName.setError(null);
        }

        if (m_etKeyword.getText().toString().isEmpty()) {
            m_tilKeyword.setError(this.getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 3) {
                m_topRequired = 3;
            }
        } else {
            m_tilKeyword.setError(null);
        }

        // Email validation depend on state user login
        if (m_tilEmail.getVisibility() == View.VISIBLE) {
            if (m_etEmail.getText().toString().isEmpty()) {
                m_tilEmail.setError(this.getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2) {
                    m_topRequired = 2;
                }
            } else if (!criteria.validateEmail(m_etEmail.getText().toString())) {
                m_tilEmail.setError(this.getString(R.string.err_invalid_email_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2) {
                    m_topRequired = 2;
                }
            } else {
                criteria.setEmail(m_etEmail.getText().toString());
                m_tilEmail.setErrorEnabled(false);
            }
        }

        KeyValue categoryKeyValue = (KeyValue) m_spCategory.getSelectedItem();
        String categoryId = categoryKeyValue.getId();
        // The default spinner item layout is a TextView, so the error text and red color are drawn
        // directly in the spinner's shown item.
        TextView errorText = (TextView) m_spCategory.getSelectedView();
        // Validate category selection
        if (categoryId == null || Integer.parseInt(categoryId) <= 0) {
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(this.getString(R.string.err_select_category));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4) {
                m_topRequired = 4;
            }
        } else {
            errorText.setError(null);
        }

        // Both prices are optional; an empty field passes, and a value above one hundred million
        // fails, for example "150000000" sets code 5.
        if (!m_etMinPrice.getText().toString().isEmpty()
                && Long.parseLong(m_etMinPrice.getText().toString()) > 100000000) {
            m_tilMinPrice.setError(this.getString(R.string.err_alert_min_price));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 5) {
                m_topRequired = 5;
            }
        } else {
            m_tilMinPrice.setError(null);
        }

        // Same limit for the maximum price, with code 6; no check compares the minimum against the
        // maximum.
        if (!m_etMaxPrice.getText().toString().isEmpty()
                && Long.parseLong(m_etMaxPrice.getText().toString()) > 100000000) {
            m_tilMaxPrice.setError(this.getString(R.string.err_alert_max_price));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 6) {
                m_topRequired = 6;
            }
        } else {
            m_tilMaxPrice.setError(null);
        }

        if (valid) {
            // The validated values are sent as AlertAddDialogFragment sends them: a SearchCriteria's
            // subscription map. A chosen sub-category replaces its category; places go by name.
            SearchCriteria searchCriteria = new SearchCriteria();
            searchCriteria.setKeyword(m_etKeyword.getText().toString());
            searchCriteria.setCategoryID(categoryId);
            KeyValue subCategoryKeyValue = (KeyValue) m_spSubCategory.getSelectedItem();
            // The sub-category spinner has no adapter when hidden, so its item can be null; a
            // positive sub-category id overrides the category set just above.
            if (subCategoryKeyValue != null && Integer.parseInt(subCategoryKeyValue.getId()) > 0) {
                searchCriteria.setCategoryID(subCategoryKeyValue.getId());
            }
            KeyValue provinceKeyValue = (KeyValue) m_spProvince.getSelectedItem();
            // Province and city are sent by their display names, and only when a real entry rather
            // than the placeholder is chosen.
            if (provinceKeyValue != null && Integer.parseInt(provinceKeyValue.getId()) > 0) {
                searchCriteria.setRegion(provinceKeyValue.getName());
            }
            KeyValue cityKeyValue = (KeyValue) m_spCity.getSelectedItem();
            if (cityKeyValue != null && Integer.parseInt(cityKeyValue.getId()) > 0) {
                searchCriteria.setCity(cityKeyValue.getName());
            }
            // Prices are passed as raw text, so an empty field is sent as an empty string.
            searchCriteria.setPriceMin(m_etMinPrice.getText().toString());
            searchCriteria.setPriceMax(m_etMaxPrice.getText().toString());

            // The suburb is read only while its row is visible, which changeCity and
            // changeProvince keep in step with the chosen city.
            if (m_spSuburb.getVisibility() == View.VISIBLE) {
                KeyValue suburbKeyValue = (KeyValue) m_spSuburb.getSelectedItem();

                if (suburbKeyValue != null) {
                    String suburbId = suburbKeyValue.getId();

                    if (suburbId != null && Integer.parseInt(suburbId) > 0) {
                        searchCriteria.setSuburb(suburbKeyValue.getName());
                    }
                }
            }
            // The request body carries the alert name, the optional email set during validation
            // and the search filters converted to a subscription map.
            criteria.setName(m_etName.getText().toString());
            criteria.setSubscriptions(searchCriteria.toSubscriptionMap());

            // run add alert task
            String bearer = "Bearer " + getUserToken();
            IRetrofitAlerts lorderioService =
                    Settings.getRetrofit().create(IRetrofitAlerts.class);

            Call<Void> addResults
                    = lorderioService.addAlert(bearer, criteria);
            // The call runs asynchronously; the screen stays open until one of the callbacks
            // reports the outcome.
            addResults.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Take action on request failure
                    if (!response.isSuccessful()) {
                        showGenericError();
                    } else {
                        showSuccess();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // Only these two exceptions, meaning the host could not be reached or
                    // resolved, are reported as a connection problem; any other failure gets the
                    // generic error.
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });

        } else {
            // Reached only when some check failed, so m_topRequired is between 1 and 6 here.
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * Finishing this screen after starting the success screen keeps the filled form out of the
     * back stack.
     */
    private void showSuccess() {
        Intent i = new Intent(this, MyAlertsSuccessScreen.class);
        startActivity(i);
        finish();
    }

    private void initializeToolBar ()
    {
        /* Initialize toolbar */
        m_toolbar = (Toolbar) findViewById(R.id.maas_tbToolbar);
        setSupportActionBar(m_toolbar);
        ((AppBarLayout.LayoutParams) m_toolbar.getLayoutParams()).setScrollFlags(0);

        final ActionBar actionBar = getSupportActionBar();

        // Without an action bar the title and up button below cannot be set, so the screen stops
        // here rather than fail later.
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_heading_my_alerts_add));
    }


    /**
     * Moves the form to the field named by the code from subscribe and focuses it; codes outside 1
     * to 6 do nothing.
     */
    private final void scrollToTopError(final int errorCode) {
        Handler handler = new Handler();
        // Posting defers the scroll to a later pass of the main thread's queue, after the current
        // click handling has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clear focus on any other possible control
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                // Then set proper focus
                switch (errorCode) {
                    case 1:
                        int nameTop = findViewById(R.id.maas_etName).getTop();
                        // The field's top is used as the scroll offset inside the form's scroll
                        // view, bringing that field to the top edge.
                        m_svFormContainer.scrollTo(0, (nameTop));
                        m_etName.requestFocus();
                        break;
                    case 2:
                        int emailTop = findViewById(R.id.maas_etEmail).getTop();
                        m_svFormContainer.scrollTo(0, (emailTop));
                        m_etEmail.requestFocus();
                        break;
                    case 3:
                        int keywordTop = findViewById(R.id.maas_etKeyword).getTop();
                        m_svFormContainer.scrollTo(0, (keywordTop));
                        m_etKeyword.requestFocus();
                        break;
                    case 4:
                        int categoryTop = findViewById(R.id.maas_spCategory).getTop();
                        m_svFormContainer.scrollTo(0, (categoryTop));
                        m_spCategory.requestFocus();
                        break;
                    case 5:
                        int minPriceTop = findViewById(R.id.maas_etMinPrice).getTop();
                        m_svFormContainer.scrollTo(0, (minPriceTop));
                        m_etMinPrice.requestFocus();
                        break;
                    case 6:
                        int maxPriceTop = findViewById(R.id.maas_etMaxPrice).getTop();
                        m_svFormContainer.scrollTo(0, (maxPriceTop));
                        m_etMaxPrice.requestFocus();
                        break;
                    default:
                        break;
                }
            }
        });
    }

     /* **********************************
     * Listeners and action listeners
     * **********************************/

    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            subscribe();
        }
    };

    /**
     * Shared by the spinners and the save button: hides the keyboard on press and triggers the
     * click on release.
     */
    private View.OnTouchListener m_hideKeyboardOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        // getCurrentFocus can return null when nothing has focus; the exception
                        // from that case leads to the fallback below.
                        imm.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        // Fallback call using the token of a fresh, unattached view.
                        imm.hideSoftInputFromWindow(new View(MyAlertsAddScreen.this)
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Because this listener returns true the view's own touch handling is skipped,
                    // so the click has to be fired here for the spinner to open or the button to
                    // save.
                    v.performClick();
                    break;

                default:
                    break;
            }
            // Consuming every event also means gestures other than press and release do nothing on
            // these views.
            return true;
        }
    };



    private AdapterView.OnItemSelectedListener m_categorySpinnerListener = new AdapterView
            .OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selected item is read from the adapter, so its id is the KeyValue key, including
            // "0" for the placeholder.
            KeyValue keyValue = (KeyValue) parent.getSelectedItem();
            String categoryId = keyValue.getId();
            changeCategory(categoryId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Nothing to do when the selection is cleared; the dependent spinners keep their
            // current state.
            return;
        }
    };



    private AdapterView.OnItemSelectedListener m_provinceSpinnerListener = new AdapterView
            .OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            KeyValue keyValue = (KeyValue) parent.getSelectedItem();
            String provinceId = keyValue.getId();
            // Triggers the cascade reset: city and suburb are cleared and the city list reloaded
            // for this province.
            changeProvince(provinceId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }
    };


    private AdapterView.OnItemSelectedListener m_citySpinnerListener = new AdapterView
            .OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            KeyValue keyValue = (KeyValue) parent.getSelectedItem();
            String cityId = keyValue.getId();
            // Fires on each city choice, including when a new city adapter is attached and reports
            // its placeholder, which hides the suburb row.
            changeCity(cityId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }
    };
}
