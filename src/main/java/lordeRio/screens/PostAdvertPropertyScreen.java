/*
 * Collects the property-specific details of an advert as one step of a multi-screen posting flow.
 * onCreate binds the views and reads the serialized Advert from the intent extras.
 * initializeScreen then hides fields by the advert's category string, builds the intention,
 * sub-category and count spinners, and calls initView to fill the form from the advert before
 * attaching the shared text watcher. formTextWatch copies typed edits into m_advert as they
 * happen, and the save button runs validateAdvert, which either marks failing fields and scrolls
 * to the earliest one or copies visible values into m_advert and opens
 * PostAdvertSellerDetailsScreen. The advert comes back through onActivityResult and is handed to
 * the caller on back press.
 */
package lordeRio.screens;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.ExcludedIntention;
import lordeRio.models.Intention;
import lordeRio.models.KeyValue;

public class PostAdvertPropertyScreen extends BasePostAdvertScreen {

    /**
     * Request code for the seller details screen; onActivityResult accepts a returned advert only
     * when the result carries this code.
     */
    private int POST_ADVERT_REQUEST_CODE = 1;

    protected TextView m_tvAdvertSave;
    /**
     * The garage and carport adapters are built over the same list instance, so both spinners show
     * identical rows.
     */
    protected ArrayAdapter<KeyValue> bedroomSpinnerAdapter;
    protected ArrayAdapter<KeyValue> bathroomSpinnerAdapter;
    protected ArrayAdapter<KeyValue> garageSpinnerAdapter;
    protected ArrayAdapter<KeyValue> carportSpinnerAdapter;

    private TextView m_tvBedrooms;
    private TextView m_tvBathrooms;
    private TextView m_tvGarages;
    private TextView m_tvCarports;
    private TextView m_tvLandArea;
    private EditText m_etLandArea;
    private TextView m_tvFloorArea;
    private EditText m_etFloorArea;
    private TextView m_tvRatesAndTaxes;
    private EditText m_etRatesAndTaxes;
    private TextView m_tvLevies;
    private EditText m_etLevies;
    private TextView m_tvDateAvailable;
    private TextView m_etDateAvailable;

    private Spinner m_spBedrooms;
    private Spinner m_spBathrooms;
    private Spinner m_spGarages;
    private Spinner m_spCarports;

    private CheckBox m_cbFurnished;
    private CheckBox m_cbPetsAllowed;

    /**
     * Initial year, month and day handed to the date picker in onCreateDialog; no code in this
     * class assigns them.
     */
    private int year;
    private int month;
    private int day;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, including the one in
        // initializeToolBar.
        setContentView(R.layout.activity_post_advert_property_screen);

        initializeToolBar();

        // These fields are not declared in this class; they are bound here so that
        // initializeScreen, the base class calls and validateAdvert find them set.
        m_etDescription = (EditText) findViewById(R.id.pags_etDescription);
        m_tvPrice = (TextView) findViewById(R.id.pags_tvPrice);
        m_etPrice = (EditText) findViewById(R.id.pags_etPrice);
        m_svFormContainer = (ScrollView) findViewById(R.id.pags_svFomContainer);
        m_spIntention = (Spinner) findViewById(R.id.pags_spIntention);
        m_spCondition = (Spinner) findViewById(R.id.pags_spCondition);
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.pags_clCoordinatorLayout);
        m_spSubCategory = (Spinner) findViewById(R.id.pags_spSubCategory);
        m_spSubSubCategory = (Spinner) findViewById(R.id.pags_spSubSubCategory);
        m_tvSubCategory = (TextView) findViewById(R.id.pags_tvSubCategory);
        m_tvSubSubCategory = (TextView) findViewById(R.id.pags_tvSubSubCategory);

        m_etSelling = (EditText) findViewById(R.id.pags_etSelling);

        m_tvCondition = (TextView) findViewById(R.id.pags_tvCondition);
        m_tvAdvertSave = (TextView) findViewById(R.id.pags_tvAdvertSave);

        m_tvIntention = (TextView) findViewById(R.id.pags_tvIntention);
        m_tvCarports = (TextView) findViewById(R.id.pags_tvCarports);
        m_spCarports = (Spinner) findViewById(R.id.pags_spCarports);

        m_spGarages = (Spinner) findViewById(R.id.pags_spGarages);
        m_tvGarages = (TextView) findViewById(R.id.pags_tvGarages);

        m_spBathrooms = (Spinner) findViewById(R.id.pags_spBathrooms);
        m_tvBathrooms = (TextView) findViewById(R.id.pags_tvBathrooms);
        m_spBedrooms = (Spinner) findViewById(R.id.pags_spBedrooms);
        m_tvBedrooms = (TextView) findViewById(R.id.pags_tvBedrooms);
        m_tvLandArea = (TextView) findViewById(R.id.pags_tvLandArea);
        m_etLandArea = (EditText) findViewById(R.id.pags_etLandArea);
        m_tvFloorArea = (TextView) findViewById(R.id.pags_tvFloorArea);
        m_etFloorArea = (EditText) findViewById(R.id.pags_etFloorArea);
        m_tvRatesAndTaxes = (TextView) findViewById(R.id.pags_tvRatesAndTaxes);
        m_etRatesAndTaxes = (EditText) findViewById(R.id.pags_etRatesAndTaxes);
        m_tvLevies = (TextView) findViewById(R.id.pags_tvLavies);
        m_etLevies = (EditText) findViewById(R.id.pags_etLavies);
        m_tvDateAvailable = (TextView) findViewById(R.id.pags_tvDateAvailable);
        m_etDateAvailable = (TextView) findViewById(R.id.pags_etDateAvailable);
        m_cbFurnished = (CheckBox) findViewById(R.id.pags_cbFurnished);
        m_cbPetsAllowed = (CheckBox) findViewById(R.id.pags_cbPetsAllowed);

        //show the date picker when the date available field is clicked or focused
        m_etDateAvailable.setOnClickListener(m_etDateAvailableOnClickListener);
        // Both listeners open dialog 999, so the picker appears whether the field is tapped or
        // reached by a focus change.
        m_etDateAvailable.setOnFocusChangeListener(m_etDateAvailableOnFocusChangeListener);

        m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);

        // Get passed values from the calling activity
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            // The advert arrives serialized under the key "advert", the same key this screen uses
            // when passing it on and returning it.
            m_advert = (Advert) extras.getSerializable("advert");
            m_baseCategory = getBaseCategory(m_advert.getCategory());
        }

        // initializeScreen reads m_advert throughout, so it must run after the extras have been
        // read.
        initializeScreen();

    }

    @Override
    public void initializeScreen() {
        // This method hides garages and carports for every category; the matching branches in
        // validateAdvert act only if something else makes those spinners visible.
        m_tvCarports.setVisibility(View.GONE);
        m_spCarports.setVisibility(View.GONE);
        m_spGarages.setVisibility(View.GONE);
        m_tvGarages.setVisibility(View.GONE);
        // Category checks are exact string matches, so bedrooms and bathrooms remain visible only
        // for "Holiday Accommodation".
        if (!m_advert.getCategory().equals("Holiday Accommodation")) {
            m_tvBedrooms.setVisibility(View.GONE);
            m_spBedrooms.setVisibility(View.GONE);
            m_spBathrooms.setVisibility(View.GONE);
            m_tvBathrooms.setVisibility(View.GONE);
        }
        // The furnished and pets checkboxes remain visible only for shared or holiday
        // accommodation.
        if (!m_advert.getCategory().equals("Shared Accommodation")
                && !m_advert.getCategory().equals("Holiday Accommodation")) {
            m_cbFurnished.setVisibility(View.GONE);
            m_cbPetsAllowed.setVisibility(View.GONE);
        }
        // For example, "Holiday Accommodation" hides floor area, rates and taxes, levies, date
        // available and land area, but keeps bedrooms, bathrooms and both checkboxes.
        if (m_advert.getCategory().equals("Farms")
                || m_advert.getCategory().equals("Vacant Land")
                || m_advert.getCategory().equals("Shared Accommodation")
                || m_advert.getCategory().equals("Holiday Accommodation")) {
            m_etFloorArea.setVisibility(View.GONE);
            m_tvFloorArea.setVisibility(View.GONE);
            m_etRatesAndTaxes.setVisibility(View.GONE);
            m_tvRatesAndTaxes.setVisibility(View.GONE);
            m_etLevies.setVisibility(View.GONE);
            m_tvLevies.setVisibility(View.GONE);
            m_etDateAvailable.setVisibility(View.GONE);
            m_tvDateAvailable.setVisibility(View.GONE);
        }
        // Land area remains visible only for these five categories; every other category hides it.
        if (!m_advert.getCategory().equals("Farms")
                && !m_advert.getCategory().equals("Property")
                && !m_advert.getCategory().equals("Vacant Land")
                && !m_advert.getCategory().equals("Commercial Property")
                && !m_advert.getCategory().equals("Residential Properties")) {
            m_etLandArea.setVisibility(View.GONE);
            m_tvLandArea.setVisibility(View.GONE);
        }
        // Only the label changes with the unit; the value is parsed as an integer in either case.
        if (m_advert.getCategory().equals("Farms")) {
            m_tvLandArea.setText("Land Area (hectares)");
        } else {
            m_tvLandArea.setText("Land Area (m2)");
        }

        m_baseCategory = getBaseCategory(m_advert.getCategory());
        // Loads the child categories of the advert's category by building the where clause from
        // its id. The result drives both the intention filter and the sub-category spinner.
        m_categoryList = Category.find(Category.class, "parent_id = '" + m_advert.getCategoryId() + "'");
        List<KeyValue> intentionItemList = new ArrayList<KeyValue>();

        //If the category contains the excluded intention
        //Remove their items from the intention spinner
        if (m_categoryList.size() > 0) {
            // Only the first child category's excluded intentions are consulted, even when several
            // children exist.
            Category adCategory = m_categoryList.get(0);
            List<ExcludedIntention> excludedIntentions = adCategory.getExcludedIntentionsArray();

            if (excludedIntentions != null && excludedIntentions.size() > 0) {
                // Each intention from Intention.INTENTIONS is kept unless any excluded entry has
                // the same name; the key and the label are that same string. For example, four
                // intentions with one excluded leave three rows.
                for (int i = 0; i < Intention.INTENTIONS.length; i++) {
                    Boolean skip = false;
                    for (ExcludedIntention excludedIntention : excludedIntentions) {
                        if (excludedIntention.getName().equals(Intention.INTENTIONS[i])) {
                            skip = true;
                        }
                    }
                    if (!skip) intentionItemList.add(new KeyValue(Intention.INTENTIONS[i], Intention.INTENTIONS[i]));
                }
            } else {
                for (int i = 0; i < Intention.INTENTIONS.length; i++) {
                    intentionItemList.add(new KeyValue(Intention.INTENTIONS[i], Intention.INTENTIONS[i]));
                }
            }

            //If the spinner still has items it will be added to the spinner
            //Else the intention text view and the spinner will be hidden.
            if (intentionItemList.size() > 0) {
                // Creating adapter for spinner
                ArrayAdapter<KeyValue> intentionSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, intentionItemList);
                // When m_categoryList is empty this whole block is skipped, so the intention
                // spinner receives no adapter here and stays visible.
                intentionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_spIntention.setAdapter(intentionSpinnerAdapter);
            } else {
                m_tvIntention.setVisibility(View.GONE);
                m_spIntention.setVisibility(View.GONE);
            }
        }

        //List of Sub-Category items
        List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
        // Row 0 is the "Select" placeholder with an empty key; validateAdvert treats a selected
        // name of "Select" as a missing value.
        categoryItemList.add(new KeyValue("", "Select"));

        if (m_categoryList.size() > 0) {
            // Row 1, "Choose for me", carries the id returned by getGeneralCategoryId(true); the
            // child categories follow from row 2 in query order.
            String uncatId = getGeneralCategoryId(true);
            categoryItemList.add(new KeyValue(uncatId, "Choose for me"));

            for (Category category : m_categoryList) {
                String key = category.getCategoryId();
                String value = category.getName();
                categoryItemList.add(new KeyValue(key, value));
            }

        // Creating adapter for spinner
            categorySpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, categoryItemList);
            categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Adding child data
            m_spSubCategory.setAdapter(categorySpinnerAdapter);
        } else {
            // With no child categories, both sub-category levels are hidden, and the sub-category
            // spinner never receives an adapter.
            m_spSubSubCategory.setVisibility(View.GONE);
            m_tvSubSubCategory.setVisibility(View.GONE);
            m_spSubCategory.setVisibility(View.GONE);
            m_tvSubCategory.setVisibility(View.GONE);
        }

        // Both listeners are attached after the adapter is set, whichever branch ran.
        m_spSubCategory.setOnItemSelectedListener(m_spSubCategoryListener);
        m_spSubSubCategory.setOnItemSelectedListener(m_spSubSubCategoryListener);

        List<KeyValue> bedroomItemList = new ArrayList<KeyValue>();
        // Rows are Select, 0 through 7, then "8+" keyed "8", giving ten rows in all;
        // validateAdvert parses the key with Double.parseDouble.
        bedroomItemList.add(new KeyValue("", "Select"));
        for (int i = 0; i < 8; i++) {
            bedroomItemList.add(new KeyValue(String.valueOf(i),String.valueOf(i)));
        }
        bedroomItemList.add(new KeyValue("8", "8+"));
        bedroomSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, bedroomItemList);
        bedroomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adding child data
        m_spBedrooms.setAdapter(bedroomSpinnerAdapter);


        List<KeyValue> bathroomItemList = new ArrayList<KeyValue>();
        bathroomItemList.add(new KeyValue("", "Select"));
        // Keys step by halves so that initView can match stored values such as 1.5; the last row,
        // labelled "5+", is keyed "5".
        bathroomItemList.add(new KeyValue("0", "0"));
        bathroomItemList.add(new KeyValue("1", "1"));
        bathroomItemList.add(new KeyValue("1.5", "1.5"));
        bathroomItemList.add(new KeyValue("2", "2"));
        bathroomItemList.add(new KeyValue("2.5", "2.5"));
        bathroomItemList.add(new KeyValue("3", "3"));
        bathroomItemList.add(new KeyValue("3.5", "3.5"));
        bathroomItemList.add(new KeyValue("4", "4"));
        bathroomItemList.add(new KeyValue("4.5", "4.5"));
        bathroomItemList.add(new KeyValue("5", "5+"));
        bathroomSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, bathroomItemList);
        bathroomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adding child data
        m_spBathrooms.setAdapter(bathroomSpinnerAdapter);

        // Rows are Select followed by 0 through 9, eleven rows shared by the garage and carport
        // adapters.
        List<KeyValue> nineItemList = new ArrayList<KeyValue>();
        nineItemList.add(new KeyValue("", "Select"));
        for (int i = 0; i < 10; i++) {
            nineItemList.add(new KeyValue(String.valueOf(i),String.valueOf(i)));
        }
        garageSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, nineItemList);
        garageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adding child data
        m_spGarages.setAdapter(garageSpinnerAdapter);

        carportSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, nineItemList);
        carportSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adding child data
        m_spCarports.setAdapter(carportSpinnerAdapter);

        // The spinner adapters must exist before initView, because it selects rows by key in them.
        super.initializeScreen();
        initView(m_advert);

        // This runs after initView, which makes the sub-category spinner visible again whenever
        // the advert has a sub-category, so "Uncategorized" adverts end with both levels hidden.
        if (m_advert.getSubCategory().equals("Uncategorized")) {
            m_spSubCategory.setVisibility(View.GONE);
            m_tvSubCategory.setVisibility(View.GONE);
            m_spSubSubCategory.setVisibility(View.GONE);
            m_tvSubSubCategory.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the toolbar as the support action bar with an up arrow and the property-post heading,
     * and throws if no action bar results.
     */
    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of scrolling away with the
        // form.
        params.setScrollFlags(0);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getText(R.string.toolbar_heading_property_post));
    }

    /**
     * Fills the form from the advert and only then attaches formTextWatch; the base version runs
     * after these fields are set.
     */
    @Override
    public void initView(Advert advert) {

        if (advert.getIntention() != null && !advert.getIntention().isEmpty()) {
            selectSpinnerItemBySpinnerKeyValue(m_spIntention, advert.getIntention());
        }

        if (advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            m_fromAd = true;
            // getIndex finds the row matching the stored sub-category; the visibility set here can
            // be undone by initializeScreen for "Uncategorized".
            m_spSubCategory.setSelection(getIndex(m_spSubCategory, advert.getSubCategory()));
            m_spSubCategory.setVisibility(View.VISIBLE);
        }

        if (advert.getCondition() != null && !advert.getCondition().isEmpty()) {
            m_spCondition.setSelection(getIndex(m_spCondition, advert.getCondition()));
        }

        m_etSelling.setText(m_advert.getTitle());
        m_etDescription.setText(m_advert.getDescription());

        if (advert.getBedrooms() > 0) {
            // A stored value such as 3.0 prints as "3.0", and removing ".0" gives "3", which
            // matches a row key, while 1.5 stays "1.5". A stored 0 is skipped, so the spinner
            // stays on "Select" even though a "0" row exists.
            selectSpinnerItemBySpinnerKeyValue(m_spBedrooms, String.valueOf(advert.getBedrooms()).replace(".0", ""));
        }
        if (advert.getBathrooms() > 0) {
            selectSpinnerItemBySpinnerKeyValue(m_spBathrooms, String.valueOf(advert.getBathrooms()).replace(".0", ""));
        }
        if (advert.getGarages() > 0) {
            // Garages and carports are matched without stripping, so their values print directly
            // as the integer keys.
            selectSpinnerItemBySpinnerKeyValue(m_spGarages, String.valueOf(advert.getGarages()));
        }
        if (advert.getCarports() > 0) {
            selectSpinnerItemBySpinnerKeyValue(m_spCarports, String.valueOf(advert.getCarports()));
        }
        // Numeric fields are prefilled only when greater than zero, so a stored 0 shows as an
        // empty field.
        if (m_advert.getLandArea() > 0) {
            m_etLandArea.setText(String.valueOf(m_advert.getLandArea()));
        }
        if (m_advert.getFloorArea() > 0) {
            m_etFloorArea.setText(String.valueOf(m_advert.getFloorArea()));
        }
        if (m_advert.getRatesAndTaxes() > 0) {
            m_etRatesAndTaxes.setText(String.valueOf(m_advert.getRatesAndTaxes()));
        }
        if (m_advert.getLevies() > 0) {
            m_etLevies.setText(String.valueOf(m_advert.getLevies()));
        }
        if (m_advert.getAvailableFrom() != null && !m_advert.getAvailableFrom().isEmpty()) {
            m_etDateAvailable.setText(m_advert.getAvailableFrom());
        }

        m_cbFurnished.setChecked(m_advert.isFurnished());
        m_cbPetsAllowed.setChecked(m_advert.isPetFriendly());

        // The price is checked for null before the comparison, because the getter can return null.
        if (m_advert.getPrice() != null && m_advert.getPrice() > 0) {
            m_etPrice.setText(String.valueOf(m_advert.getPrice()));
        }

        super.initView(advert);

        // Watchers are attached after the prefilling above, so filling the form does not write
        // those values back into m_advert.
        m_etSelling.addTextChangedListener(formTextWatch);
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPrice.addTextChangedListener(formTextWatch);

        m_etLandArea.addTextChangedListener(formTextWatch);
        m_etFloorArea.addTextChangedListener(formTextWatch);
        m_etRatesAndTaxes.addTextChangedListener(formTextWatch);
        m_etLevies.addTextChangedListener(formTextWatch);
        m_etDateAvailable.addTextChangedListener(formTextWatch);

    }

    /**
     * One watcher serves every text field. afterTextChanged finds the source by comparing the
     * editable's identity with each field's getEditableText and copies the new text into the
     * matching m_advert property.
     */
    TextWatcher formTextWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable == m_etSelling.getEditableText()) {
                m_advert.setTitle(m_etSelling.getText().toString());
            } else if (editable == m_etDescription.getEditableText()) {
                m_advert.setDescription(m_etDescription.getText().toString());
            } else if (editable == m_etPrice.getEditableText() && editable.toString().matches(".*[0-9].*")) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            } else if (editable == m_etLandArea.getEditableText() && editable.length() > 0) {
                m_advert.setLandArea(Integer.valueOf(m_etLandArea.getText().toString()));
            } else if (editable == m_etFloorArea.getEditableText() && editable.length() > 0) {
                m_advert.setFloorArea(Integer.valueOf(m_etFloorArea.getText().toString()));
            } else if (editable == m_etRatesAndTaxes.getEditableText() && editable.length() > 0) {
                m_advert.setRatesAndTaxes(Integer.valueOf(m_etRatesAndTaxes.getText().toString()));
            } else if (editable == m_etLevies.getEditableText() && editable.length() > 0) {
                m_advert.setLevies(Integer.valueOf(m_etLevies.getText().toString()));
            } else if (editable == m_etDateAvailable.getEditableText()) {
                m_advert.setAvailableFrom(m_etDateAvailable.getText().toString());
            }
        }
    };

    /**
     * Clicking the save button.
     */
    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Saving always goes through full validation before the next screen opens.
            validateAdvert(true);
        }
    };

    private View.OnClickListener m_etDateAvailableOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dialog id 999 is the only id onCreateDialog builds. The activity creates a managed
            // dialog once and reuses it on later showDialog calls.
            showDialog(999);
        }
    };

    private View.OnFocusChangeListener m_etDateAvailableOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) showDialog(999);
        }
    };

    /**
     * Checks fields in form order. Each failure sets an error and lowers m_topRequired to its code
     * (1 to 7) when that is smaller, so the smallest failing code wins. For example, missing
     * bedrooms (3) plus a short description (7) leave 3, and scrollToTopError moves to bedrooms.
     * On success, visible values are copied into m_advert.
     */
    private void validateAdvert(Boolean save) {

        postSuccess = true;
        Boolean valid = true;
        // Reset on every call so that a code left by an earlier attempt cannot pick the scroll
        // target.
        m_topRequired = 0;

        // A category without sub-categories hides the spinner with no adapter, so nothing is selected.
        KeyValue subCategoryKeyValue = (KeyValue) m_spSubCategory.getSelectedItem();
        if (subCategoryKeyValue != null && subCategoryKeyValue.getName().equals("Select")) {
            // The selected row view is a TextView from simple_spinner_item; the error text
            // replaces its label and is shown in red.
            TextView errorText = (TextView) m_spSubCategory.getSelectedView();
            errorText.setError(getString(R.string.err_required_field));
            errorText.setTextColor(Color.RED);
            errorText.setText(getString(R.string.err_required_field));
            valid = false;
            // Keeps the smallest code seen so far. Since this is the first check, it sets 1
            // whenever the sub-category is missing.
            if (m_topRequired == 0 || m_topRequired > 1) m_topRequired = 1;
        }

        if (m_spSubSubCategory.getVisibility() == View.VISIBLE) {
            KeyValue spSubSubCategoryKeyValue = (KeyValue) m_spSubSubCategory.getSelectedItem();
            if (spSubSubCategoryKeyValue == null || (spSubSubCategoryKeyValue != null && spSubSubCategoryKeyValue.getName().equals("Select"))) {
                // Without an adapter there is no selected row to mark.
                TextView errorText = (TextView) m_spSubSubCategory.getSelectedView();
                if (errorText != null) {
                    errorText.setError(getString(R.string.err_required_field));
                    errorText.setTextColor(Color.RED);
                    errorText.setText(getString(R.string.err_required_field));
                }
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2) m_topRequired = 2;
            }
        }

        // Bedrooms and bathrooms are required only while visible, which initializeScreen allows
        // for holiday accommodation alone.
        if (m_spBedrooms.getVisibility() == View.VISIBLE) {
            KeyValue bedroomsKeyValue = (KeyValue) m_spBedrooms.getSelectedItem();
            if (bedroomsKeyValue == null || (bedroomsKeyValue != null && bedroomsKeyValue.getName().equals("Select"))) {
                TextView errorText = (TextView) m_spBedrooms.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);
                errorText.setText(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 3) m_topRequired = 3;
            }
        }


        if (m_spBathrooms.getVisibility() == View.VISIBLE) {
            KeyValue bathroomsKeyValue = (KeyValue) m_spBathrooms.getSelectedItem();
            if (bathroomsKeyValue == null || (bathroomsKeyValue != null && bathroomsKeyValue.getName().equals("Select"))) {
                TextView errorText = (TextView) m_spBathrooms.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);
                errorText.setText(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 4) m_topRequired = 4;
            }
        }


        // The title must be non-empty and must also pass charCount with the limits 5 and 100; each
        // case has its own message.
        if (m_etSelling.getText().toString().isEmpty()) {
            m_etSelling.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 5) m_topRequired = 5;
        } else if (!charCount(m_etSelling, 5, 100)) {
            m_etSelling.setError(getString(R.string.err_selling_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 5) m_topRequired = 5;
        } else {
            m_etSelling.setError(null);
        }

        if (m_etPrice.getVisibility() == View.VISIBLE) {
            // A price without a digit, such as a lone decimal point, is no price.
            if (!m_etPrice.getText().toString().matches(".*[0-9].*")) {
                m_etPrice.setError(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 6) m_topRequired = 6;
            } else if (Float.parseFloat(m_etPrice.getText().toString()) > 1000000000) {
                m_etPrice.setError(getString(R.string.err_price_val));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 6) m_topRequired = 6;
            } else {
                m_etPrice.setError(null);
            }

        }


        // The description must pass charCount with the limits 30 and 6000.
        if (m_etDescription.getText().toString().isEmpty()) {
            m_etDescription.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 7) m_topRequired = 7;
        } else if (!charCount(m_etDescription, 30, 6000)) {
            m_etDescription.setError(getString(R.string.err_description_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 7) m_topRequired = 7;
        } else {
            m_etDescription.setError(null);
        }

        if (valid) {

            // Apostrophes are removed before saving; for example, "Owner's flat" is stored as
            // "Owners flat".
            m_advert.setTitle(m_etSelling.getText().toString().replaceAll("'", ""));
            m_advert.setDescription(m_etDescription.getText().toString().replaceAll("'", ""));

            if (m_spBedrooms.getVisibility() == View.VISIBLE) {
                KeyValue bedrooms = (KeyValue) m_spBedrooms.getSelectedItem();
                // "Select" was rejected above, so the key here is numeric; for example, the "8+"
                // row gives 8.0.
                m_advert.setBedrooms(Double.parseDouble(bedrooms.getId()));
            }

            if (m_spBathrooms.getVisibility() == View.VISIBLE) {
                KeyValue bathrooms = (KeyValue) m_spBathrooms.getSelectedItem();
                m_advert.setBathrooms(Double.parseDouble(bathrooms.getId()));
            }

            if (m_spGarages.getVisibility() == View.VISIBLE) {
                KeyValue garages = (KeyValue) m_spGarages.getSelectedItem();
                // Garages and carports are not validated, so "Select" with its empty key can reach
                // this point and is skipped.
                if (!garages.getId().isEmpty()) m_advert.setGarages(Integer.valueOf(garages.getId()));
            }

            if (m_spCarports.getVisibility() == View.VISIBLE) {
                KeyValue carports = (KeyValue) m_spCarports.getSelectedItem();
                if (!carports.getId().isEmpty()) m_advert.setCarports(Integer.valueOf(carports.getId()));
            }

            // Hidden or empty fields are not written here, so m_advert keeps whatever value it
            // already had for them.
            if (m_etLandArea.getVisibility() == View.VISIBLE && !m_etLandArea.getText().toString().isEmpty()) {
                m_advert.setLandArea(Integer.valueOf(m_etLandArea.getText().toString()));
            }

            if (m_etFloorArea.getVisibility() == View.VISIBLE && !m_etFloorArea.getText().toString().isEmpty()) {
                m_advert.setFloorArea(Integer.valueOf(m_etFloorArea.getText().toString()));
            }

            if (m_etRatesAndTaxes.getVisibility() == View.VISIBLE && !m_etRatesAndTaxes.getText().toString().isEmpty()) {
                m_advert.setRatesAndTaxes(Integer.valueOf(m_etRatesAndTaxes.getText().toString()));
            }

            if (m_etLevies.getVisibility() == View.VISIBLE && !m_etLevies.getText().toString().isEmpty()) {
                m_advert.setLevies(Integer.valueOf(m_etLevies.getText().toString()));
            }

            if (m_etDateAvailable.getVisibility() == View.VISIBLE && !m_etDateAvailable.getText().toString().isEmpty()) {
                m_advert.setAvailableFrom(m_etDateAvailable.getText().toString());
            }

            if (m_cbFurnished.getVisibility() == View.VISIBLE) {
                m_advert.setFurnished(m_cbFurnished.isChecked());
            }

            if (m_cbPetsAllowed.getVisibility() == View.VISIBLE) {
                m_advert.setPetFriendly(m_cbPetsAllowed.isChecked());
            }


            // The sub-category id is stored whenever the spinner has a selection, even when the
            // spinner is hidden; "Choose for me" stores the general category id.
            KeyValue subCategory = (KeyValue) m_spSubCategory.getSelectedItem();
            if (subCategory != null) m_advert.setSubCategoryId(subCategory.getId());

            if (m_spSubSubCategory.getVisibility() == View.VISIBLE) {
                KeyValue subSubCategory = (KeyValue) m_spSubSubCategory.getSelectedItem();
                if (!subSubCategory.getName().equals("Select")) {
                    m_advert.setSubSubCategoryId(subSubCategory.getId());
                }
            }

            if (m_etPrice.getVisibility() == View.VISIBLE) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }

            // m_intention is not assigned in this class; whatever value it holds overwrites the
            // advert's intention.
            m_advert.setIntention(m_intention);

            Intent i = new Intent(this, PostAdvertSellerDetailsScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);

            // The seller details screen receives the serialized advert, and onActivityResult takes
            // its returned copy.
            startActivityForResult(i, POST_ADVERT_REQUEST_CODE);
        } else {
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * Scroll to the position of the field that needs attention.
     */
    private final void scrollToTopError(final int errorCode) {
        // Posting defers the scroll until after the current event finishes. Focus is cleared
        // first, then the form is scrolled to the failing view's top within its parent and that
        // view is focused. A code of 0, or any code without a case, does nothing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();

                int top;
                switch (errorCode) {
                    case 1:
                        top = (findViewById(R.id.pags_spSubCategory)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spSubCategory.requestFocus();
                        break;
                    case 2:
                        top = (findViewById(R.id.pags_spSubSubCategory)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spSubSubCategory.requestFocus();
                        break;
                    case 3:
                        top = (findViewById(R.id.pags_spBedrooms)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spBedrooms.requestFocus();
                        break;
                    case 4:
                        top = (findViewById(R.id.pags_spBathrooms)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spBathrooms.requestFocus();
                        break;
                    case 5:
                        top = (findViewById(R.id.pags_etSelling)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etSelling.requestFocus();
                        break;
                    case 6:
                        top = (findViewById(R.id.pags_etPrice)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etPrice.requestFocus();
                        break;
                    case 7:
                        top = (findViewById(R.id.pags_etDescription)).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etDescription.requestFocus();
                        break;

                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        DatePickerDialog datePickerDialog = null;
        if (id == 999) {
            // The picker opens on the year, month and day fields, and its minimum date is the
            // current moment, so past days cannot be chosen.
            datePickerDialog = new DatePickerDialog(this, R.style.datepicker, myDateListener, year, month, day);
            DatePicker datePicker = datePickerDialog.getDatePicker();

            Calendar calendar = Calendar.getInstance();
            datePicker.setMinDate(calendar.getTimeInMillis());
        }
        // Any id other than 999 returns null.
        return datePickerDialog;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // month is zero-based
            showDate(year, month + 1, dayOfMonth);
        }
    };

    /**
     * Formats the date as day, full month name and year. For example, picker month index 2 with
     * day 5 becomes showDate(year, 3, 5), then getMonth(3) reads index 2 of the month names,
     * giving "5 March" followed by the year.
     */
    private void showDate(int year, int month, int day) {
        StringBuilder s = new StringBuilder().append(day)
                .append(" ").append(getMonth(month)).append(" ").append(year);

        m_etDateAvailable.setText(s);
    }

    public String getMonth(int month) {
        // Month names come from DateFormatSymbols for the default locale, so the text depends on
        // the device language; month must be in the range 1 to 12.
        return new DateFormatSymbols().getMonths()[month-1];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == POST_ADVERT_REQUEST_CODE) {
            // Replaces the local advert with the copy edited on the next screen, so going back and
            // saving again continues from it; the form fields are not refreshed from it.
            m_advert = (Advert) data.getExtras().getSerializable("advert");
        }
    }

    @Override
    public void onBackPressed() {
        //go back without checking if there is anything in the fields
        Intent result = new Intent();
        // Spinner and checkbox choices reach m_advert only in validateAdvert, so here the caller
        // receives the watcher-copied text values plus whatever the advert already held.
        result.putExtra("advert", m_advert);
        setResult(RESULT_OK, result);
        finish();
    }
}
