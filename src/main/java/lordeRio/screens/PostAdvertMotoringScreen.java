/*
 * Runs a form screen for entering a vehicle advert. It reads an Advert from the launching Intent,
 * fills spinners and text fields from it, and chains three category levels so that each selection
 * loads the next list. The sub-category and sub-sub-category levels come from the local
 * MakeModelCategory store, and the variant level is fetched over the network. A shared text
 * watcher writes edits into the advert as they happen, while the save label runs a validation that
 * marks failing fields and scrolls to the topmost one, or else copies the form into the advert and
 * opens the seller details screen for a result. The m_fromAd flag is shared across the chain:
 * while it is true, each level restores the advert's stored choice instead of clearing the levels
 * below it.
 */
package lordeRio.screens;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.KeyValue;
import lordeRio.models.MakeModelCategory;
import lordeRio.retrofitInterfaces.IRetrofitCategories;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields assigned in onCreate but not declared here, such as m_etDescription, m_spSubCategory and
 * m_advert, are inherited from BasePostAdvertScreen, along with helpers like getIndex and
 * charCount.
 */
public class PostAdvertMotoringScreen extends BasePostAdvertScreen{

    /**
     * Passed to startActivityForResult when opening the seller details screen, and compared in
     * onActivityResult so that only that screen's result replaces the advert.
     */
    private int POST_ADVERT_REQUEST_CODE = 1;

    private EditText m_etMileage;
    private EditText m_etYear;
    private TextView m_tvColor;
    private Spinner m_spColor;
    private TextView m_tvMileage;
    private TextView m_tvYear;

    private Spinner m_spVariant;

    private TextView m_tvVariant;
    protected TextView m_tvAdvertSave;


    /**
     * Holds the colour choices shown by m_spColor; each KeyValue pairs an id string with the
     * display name.
     */
    protected ArrayAdapter<KeyValue> colorSpinnerAdapter;

    /**
     * The order here matters: the layout must be set before findViewById, and both the views and
     * m_advert must be in place before initializeScreen and initializeCategories read them.
     * m_advert is taken from the "advert" extra and then dereferenced for its category, so the
     * screen relies on the launching Intent carrying one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_advert_motoring_screen);

        initializeToolBar();

        m_etDescription =    (EditText) findViewById(R.id.pags_etDescription);
        m_tvPrice =           (TextView) findViewById(R.id.pags_tvPrice);
        m_etPrice =           (EditText) findViewById(R.id.pags_etPrice);
        m_svFormContainer =    (ScrollView) findViewById(R.id.pags_svFomContainer);
        m_spIntention=        (Spinner) findViewById(R.id.pags_spIntention);
        m_spCondition =       (Spinner) findViewById(R.id.pags_spCondition);
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.pags_clCoordinatorLayout);
        m_spSubCategory =     (Spinner) findViewById(R.id.pags_spSubCategory);
        m_spSubSubCategory =  (Spinner) findViewById(R.id.pags_spSubSubCategory);

        m_tvSubCategory =    (TextView) findViewById(R.id.pags_tvSubCategory);
        m_tvSubSubCategory = (TextView) findViewById(R.id.pags_tvSubSubCategory);
        m_etSelling =        (EditText) findViewById(R.id.pags_etSelling);
        m_tvCondition =      (TextView) findViewById(R.id.pags_tvCondition);
        m_tvAdvertSave =     (TextView) findViewById(R.id.pags_tvAdvertSave);
        m_tvIntention =      (TextView) findViewById(R.id.pags_tvIntention);

        m_spVariant =  (Spinner) findViewById(R.id.pags_spVariant);

        m_tvVariant =  (TextView) findViewById(R.id.pags_tvVariant);
        m_tvColor = (TextView) findViewById(R.id.pags_tvColor);
        m_spColor = (Spinner) findViewById(R.id.pags_spColor);
        m_tvMileage = (TextView) findViewById(R.id.pags_tvMileage);
        m_etMileage = (EditText) findViewById(R.id.pags_etMileage);

        m_tvYear = (TextView) findViewById(R.id.pags_tvYear);
        m_etYear = (EditText) findViewById(R.id.pags_etYear);

        // The save label works as the submit button, and every click runs a full validation pass.
        m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            m_advert = (Advert) bundle.getSerializable("advert");
        }

        // The base category is derived from the advert's category name through the inherited
        // getBaseCategory.
        m_baseCategory = getBaseCategory(m_advert.getCategory());

        initializeScreen();

        initializeCategories();


    }

    /**
     * Fills the sub-category spinner from the local MakeModelCategory rows whose parent_id equals
     * the advert's category id. The list always begins with "Select" (empty id) and "Choose for
     * me", so real entries start at position 2; for example, three stored children give five
     * spinner rows. When there are no children, the four sub-category and sub-sub-category widgets
     * are hidden and no adapter is set, and validateAdvert allows for this with its null checks.
     * The selection listeners are attached in both branches.
     */
    private void initializeCategories(){

        List<MakeModelCategory> makeModelCategoryList = MakeModelCategory.find(MakeModelCategory.class, "parent_id = ?", String.valueOf(m_advert.getCategoryId()));
        if( makeModelCategoryList != null && makeModelCategoryList.size() > 0) {

            List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
            categoryItemList.add(new KeyValue("","Select"));
            // The "Choose for me" id comes from getGeneralCategoryId; changeSubCategory and
            // changeVariant compare a selected id against this same value to decide whether to
            // hide the next level.
            String uncatId = getGeneralCategoryId( false);
            categoryItemList.add(new KeyValue(uncatId,"Choose for me"));

            for( MakeModelCategory category : makeModelCategoryList){
                String key = category.getCategoryId();
                String value = category.getName();
                categoryItemList.add( new KeyValue(key,value));
            }
            categorySpinnerAdapter = new ArrayAdapter<KeyValue>(this,android.R.layout.simple_spinner_item, categoryItemList);
            categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spSubCategory.setAdapter(categorySpinnerAdapter);

            // Copies the advert's stored choices into the spinners that were just filled, fills
            // the text fields and attaches formTextWatch; all of this happens inside the branch
            // for categories that have children.
            initView( m_advert);
        }else {
            m_spSubSubCategory.setVisibility(View.GONE);
            m_tvSubSubCategory.setVisibility(View.GONE);
            m_spSubCategory.setVisibility(View.GONE);
            m_tvSubCategory.setVisibility(View.GONE);

        }

        m_spSubCategory.setOnItemSelectedListener(m_spSubCategoryListener);
        m_spSubSubCategory.setOnItemSelectedListener(m_spSubSubCategoryListener);

    }



    /**
     * Builds the colour list before the base screen is initialised. Position 0 is a "Select"
     * placeholder with an empty id, and every colour after it carries a fixed id string that is
     * stored on the advert with the colour name when the form is saved.
     */
    @Override
    public void initializeScreen() {

        List<KeyValue> colorItemList = new ArrayList<KeyValue>();
        colorItemList.add(new KeyValue("","Select"));
        colorItemList.add(new KeyValue("36","Beige"));
        colorItemList.add(new KeyValue("4","Black"));
        colorItemList.add(new KeyValue("6","Blue"));
        colorItemList.add(new KeyValue("37","Bronze"));
        colorItemList.add(new KeyValue("22","Brown"));
        colorItemList.add(new KeyValue("38","Charcoal"));
        colorItemList.add(new KeyValue("19","Gold"));
        colorItemList.add(new KeyValue("14","Green"));
        colorItemList.add(new KeyValue("3","Grey"));
        colorItemList.add(new KeyValue("25","Maroon"));
        colorItemList.add(new KeyValue("21","Orange"));
        colorItemList.add(new KeyValue("24","Red"));
        colorItemList.add(new KeyValue("2","Silver"));
        colorItemList.add(new KeyValue("9","Turquoise"));
        colorItemList.add(new KeyValue("33","Violet"));
        colorItemList.add(new KeyValue("1","White"));
        colorItemList.add(new KeyValue("18","Yellow"));

        colorSpinnerAdapter = new ArrayAdapter<KeyValue>(this,android.R.layout.simple_spinner_item, colorItemList);
        colorSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spColor.setAdapter(colorSpinnerAdapter);

        super.initializeScreen();

    }

    /**
     * Installs the layout's toolbar as the action bar, with the heading for this screen and an up
     * arrow. A scroll-flags value of 0 keeps the toolbar fixed rather than letting the
     * AppBarLayout scroll it away. If no support action bar results, the method throws, which
     * stops onCreate.
     */
    private void initializeToolBar(){
        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);
        ((AppBarLayout.LayoutParams) m_toolbar.getLayoutParams()).setScrollFlags(0);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar == null){
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(getText(R.string.toolbar_heading_motoring_post));
    }

    /**
     * Restores the stored advert into the form. Spinner positions are found through getIndex using
     * the stored names, and only non-empty values are applied. m_fromAd is set to true before the
     * sub-category selection so that the listener chain keeps the advert's stored sub-sub-category
     * and variant instead of clearing them.
     */
    @Override
    public void initView( Advert advert){

        if( advert.getIntention() != null && !advert.getIntention().isEmpty()) {
            selectSpinnerItemBySpinnerKeyValue( m_spIntention, advert.getIntention());
        }

        if( advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            m_fromAd = true;
            m_spSubCategory.setSelection(getIndex(m_spSubCategory, advert.getSubCategory()));
            m_spSubCategory.setVisibility(View.VISIBLE);
        }

        if( advert.getCondition() != null && !advert.getCondition().isEmpty()) {
            m_spCondition.setSelection(getIndex(m_spCondition, advert.getCondition()));
        }

        // These fields are read from m_advert; when called from initializeCategories, this is the
        // same object as the advert parameter.
        m_etDescription.setText( m_advert.getDescription());
        m_etMileage.setText( m_advert.getMileage());
        m_etYear.setText( m_advert.getYear());

        if( advert.getColor() != null && !advert.getColor().isEmpty()) {
            m_spColor.setSelection(getIndex(m_spColor, advert.getColor()));
        }

        // Price is a nullable number and is shown through toString, so a stored 1500 appears as
        // "1500.0".
        if( m_advert.getPrice() != null) {
            m_etPrice.setText(m_advert.getPrice().toString());
        }

        super.initView( advert);

        // The watchers are registered only after the fields are filled, so the setText calls above
        // do not run formTextWatch. Mileage has no watcher, so its value reaches the advert only
        // on save.
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPrice.addTextChangedListener(formTextWatch);
        m_etYear.addTextChangedListener(formTextWatch);

    }

    /**
     * Checks the fields in form order, flags each one that fails, and keeps in m_topRequired the
     * smallest code among the failures: 1 sub-category, 2 sub-sub-category, 4 description, 5
     * price, 6 variant, 7 year, 8 mileage. For example, an empty description (4) and an empty
     * mileage (8) leave 4, because 8 is not below 4. Only when every check passes are the values
     * written to m_advert and the seller details screen opened; otherwise the form scrolls to the
     * top failure.
     */
    private void validateAdvert( Boolean save ){
        postSuccess = true;
        Boolean valid = true;

        // Reset on each run, so a code from an earlier failed attempt cannot decide where this run
        // scrolls.
        m_topRequired = 0;

        // Colour is not validated. If it is left on "Select", its empty id and the "Select" name
        // are stored below.
        // A category without sub-categories hides the spinner with no adapter, so no item is selected.
        KeyValue subCategoryKeyValue = (KeyValue) m_spSubCategory.getSelectedItem();
        // A spinner failure is shown on the selected row itself: that row is a TextView from
        // simple_spinner_item, so its text is replaced with the error message in red.
        if ( subCategoryKeyValue != null && subCategoryKeyValue.getName().equals("Select") ) {
            TextView errorText = (TextView)m_spSubCategory.getSelectedView();
            errorText.setError(getString(R.string.err_required_field));
            errorText.setTextColor( Color.RED );
            errorText.setText(getString(R.string.err_required_field));
            valid = false;

            // Each check uses this pattern: it takes its code only if no failure is recorded yet
            // or the recorded one lies further down the form.
            if( m_topRequired == 0 || m_topRequired > 1) {
                m_topRequired = 1;
            }
        }

        // The sub-sub-category is checked only while it is visible. changeSubCategory can show it
        // with no adapter when the sub-category id is empty; in that case the selected item is
        // null, which counts as a failure.
        if( m_spSubSubCategory.getVisibility() == View.VISIBLE) {
            KeyValue spSubSubCategoryKeyValue = (KeyValue) m_spSubSubCategory.getSelectedItem();
            if ( spSubSubCategoryKeyValue == null || spSubSubCategoryKeyValue != null && spSubSubCategoryKeyValue.getName().equals("Select") ) {
                // A spinner without an adapter has no selected row to mark.
                TextView errorText = (TextView) m_spSubSubCategory.getSelectedView();
                if( errorText != null) {
                    errorText.setError(getString(R.string.err_required_field));
                    errorText.setTextColor(Color.RED);
                    errorText.setText(getString(R.string.err_required_field));
                }
                valid = false;

                if( m_topRequired == 0 || m_topRequired > 2) {
                    m_topRequired = 2;
                }
            }

        }

        if ( m_etDescription.getText().toString().isEmpty() ) {
            m_etDescription.setError ( getString(R.string.err_required_field) );
            valid = false;

            if ( m_topRequired == 0 || m_topRequired > 4 ) {
                m_topRequired = 4;
            }

        }else if ( !charCount( m_etDescription, 30, 6000 )) {
            m_etDescription.setError ( getString(R.string.err_description_char_len) );
            valid = false;

            if ( m_topRequired == 0 || m_topRequired > 4 ) {
                m_topRequired = 4;
            }

        } else {
            // Clearing the error removes a message left on the field by an earlier failed attempt.
            m_etDescription.setError( null );
        }

        // Price is checked, and later stored, only while its field is shown.
        if( m_etPrice.getVisibility() == View.VISIBLE) {
            // A price without a digit, such as a lone decimal point, is no price.
            if ( !m_etPrice.getText().toString().matches(".*[0-9].*") ) {
                m_etPrice.setError ( getString(R.string.err_required_field) );
                valid = false;

                if ( m_topRequired == 0 || m_topRequired > 5 ) {
                    m_topRequired = 5;
                }

            }else if ( Float.parseFloat(m_etPrice.getText().toString()) > 1000000000 ) {
                m_etPrice.setError ( getString(R.string.err_price_val) );
                valid = false;

                if ( m_topRequired == 0 || m_topRequired > 5 ) {
                    m_topRequired = 5;
                }

            } else {
                // Clears any price error left from an earlier attempt once the value passes both
                // checks.
                m_etPrice.setError( null );
            }
        }


        // The variant spinner becomes visible only after changeVariant receives a non-empty list
        // from the server, so the variant is required only in that case.
        if( m_spVariant.getVisibility() == View.VISIBLE) {
            KeyValue variantKeyValue = (KeyValue) m_spVariant.getSelectedItem();
            if ( variantKeyValue.getName().equals("Select") ) {
                TextView errorText = (TextView)m_spVariant.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor( Color.RED );
                errorText.setText(getString(R.string.err_required_field));
                valid = false;

                if( m_topRequired == 0 || m_topRequired > 6) {
                    m_topRequired = 6;
                }
            }

        }

        // Year only has to be non-empty; it is not range-checked.
        if ( m_etYear.getText().toString().isEmpty() ) {
            m_etYear.setError( getString(R.string.err_required_field) );
            valid = false;

            if( m_topRequired == 0 || m_topRequired > 7) {
                m_topRequired = 7;
            }

        }

        if ( m_etDescription.getText().toString().isEmpty() ) {
            m_etDescription.setError ( getString(R.string.err_required_field) );
            valid = false;

            if ( m_topRequired == 0 || m_topRequired > 4 ) {
                m_topRequired = 4;
            }

        }

        // Mileage is required and has the lowest-placed code, 8.
        if ( m_etMileage.getText().toString().isEmpty() ) {
            m_etMileage.setError( getString(R.string.err_required_field) );
            valid = false;

            if( m_topRequired == 0 || m_topRequired > 8 ) {
                m_topRequired = 8;
            }

        }

        if( valid ) {

            // Apostrophes are removed from the stored description, so "it's" is saved as "its".
            m_advert.setDescription( m_etDescription.getText().toString().replaceAll("'", "") );
            m_advert.setMileage( m_etMileage.getText().toString() );
            m_advert.setYear( m_etYear.getText().toString() );

            KeyValue color = (KeyValue)m_spColor.getSelectedItem();
            m_advert.setColorId( color.getId() );
            m_advert.setColor( color.getName() );

            // This is null when the sub-category spinner was hidden without an adapter, and the
            // stored id is then left unchanged.
            KeyValue subCategory = (KeyValue)m_spSubCategory.getSelectedItem();
            if( subCategory != null) {
                m_advert.setSubCategoryId( subCategory.getId() );
            }

            // The sub-sub-category id is stored only while that spinner is shown and a real entry
            // is selected, not the placeholder.
            if( m_spSubSubCategory.getVisibility() == View.VISIBLE) {
                KeyValue subSubCategory = (KeyValue)m_spSubSubCategory.getSelectedItem();
                if ( !subSubCategory.getName().equals("Select") ) {
                    m_advert.setSubSubCategoryId( subSubCategory.getId());
                }
            }

            if( m_etPrice.getVisibility() == View.VISIBLE) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }

            if( m_spCondition.getVisibility() == View.VISIBLE) {
                KeyValue condition = (KeyValue)m_spCondition.getSelectedItem();

                m_advert.setCondition( condition.getName() );
                m_advert.setConditionId( condition.getId() );
            }
            // m_intention is inherited and is not set in this class.
            m_advert.setIntention( m_intention );

            // The advert travels to the seller details screen as a Serializable under "advert",
            // the same key that onActivityResult reads back.
            Intent intent = new Intent(this, PostAdvertSellerDetailsScreen.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            intent.putExtras(bundle);

            startActivityForResult( intent, POST_ADVERT_REQUEST_CODE );

        }else {
            // Reached when at least one check failed; m_topRequired holds the code of the highest
            // failing field.
            scrollToTopError( m_topRequired);
        }
    }

    // Scrolls to and focuses the first field flagged by validateAdvert
    private final void scrollToTopError( final int errorCode) {
        // Posting to a Handler runs the scroll after the current click has been handled. Focus is
        // cleared first so that requestFocus moves it. Only codes 1, 2, 4, 5 and 8 have cases; for
        // 6 or 7, focus is cleared and the view does not move.
        new Handler().post( new Runnable() {

            @Override
            public void run() {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                switch (errorCode) {
                    case 1:
                        int subCategoryTop = findViewById(R.id.pags_spSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, subCategoryTop);
                        m_spSubCategory.requestFocus();
                        break;
                    case 2:
                        int subSubCategoryTop = findViewById(R.id.pags_spSubSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, subSubCategoryTop);
                        m_spSubSubCategory.requestFocus();
                        break;
                    case 4:
                        int descriptionTop = findViewById(R.id.pags_etDescription).getTop();
                        m_svFormContainer.scrollTo(0, descriptionTop);
                        m_etDescription.requestFocus();
                        break;
                    case 5:
                        int priceTop = findViewById(R.id.pags_etPrice).getTop();
                        m_svFormContainer.scrollTo(0, priceTop);
                        m_etPrice.requestFocus();
                        break;
                    case 8:
                        int mileageTop = findViewById(R.id.pags_etMileage).getTop();
                        m_svFormContainer.scrollTo(0, mileageTop);
                        m_etMileage.requestFocus();
                        break;
                }
            }
        });
    }

	/**
	 * Calls validateAdvert on each click; the argument is not used to choose a path in that
	 * method.
	 */
	private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			validateAdvert( true );
		}
	};

    /**
     * With ArrayAdapter, the row id equals the position, so id > 0 ignores the "Select" row at
     * position 0 while "Choose for me" at position 1 passes. For example, the second real entry
     * sits at position 3. On a choice the user makes (m_fromAd false), the stored sub-sub-category
     * is cleared so an earlier pick cannot carry over to the new parent.
     */
    private AdapterView.OnItemSelectedListener m_spSubCategoryListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected( AdapterView<?> p, View v, int i, long id ) {
            if( id > 0) {
                KeyValue keyValue = (KeyValue)p.getSelectedItem();
                m_advert.setSubCategory( keyValue.getName() );
                m_advert.setSubCategoryId( keyValue.getId() );

                if( !m_fromAd) {
                    m_advert.setSubSubCategory(null);
                    m_advert.setSubSubCategoryId(null);
                }

                changeSubCategory(keyValue.getId());
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Works the same way one level down: it stores the chosen sub-sub-category, clears the stored
     * variant unless restoring, and starts the variant fetch.
     */
    protected AdapterView.OnItemSelectedListener m_spSubSubCategoryListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected( AdapterView<?> p, View v, int i, long id ) {
            if( id > 0) {
                KeyValue keyValue = (KeyValue)p.getSelectedItem();
                m_advert.setSubSubCategory( keyValue.getName() );
                m_advert.setSubSubCategoryId( keyValue.getId() );

                if( !m_fromAd) {
                    m_advert.setModelVariant(null);
                    m_advert.setModelVariantId(null);
                }

                changeVariant(keyValue.getId());

            }
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Handles three cases. For the "Choose for me" id, it hides the sub-sub-category spinner and
     * ends restoring. For an empty id, it shows the spinner with no adapter. For any other id, it
     * loads that category's children from the local store. With no children, it hides both lower
     * levels and ends restoring.
     */
    @Override
    public void changeSubCategory(String catId) {

        String uncatId = getGeneralCategoryId( false);
        if( uncatId.equals(catId)) {
            m_spSubSubCategory.setAdapter(null);
            m_spSubSubCategory.setVisibility(View.GONE);
            m_fromAd = false;
        }else {
            if (catId.isEmpty()) {
                m_spSubSubCategory.setAdapter(null);
                m_spSubSubCategory.setVisibility(View.VISIBLE);

            } else {

                List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
                categoryItemList.add(new KeyValue("", "Select"));
                categoryItemList.add(new KeyValue(uncatId, "Choose for me"));

                // This is the same parent_id lookup that initializeCategories uses, one level
                // lower.
                List<MakeModelCategory> makeModelCategoryList = MakeModelCategory.find(MakeModelCategory.class, "parent_id = ?", catId);

                if (makeModelCategoryList != null && makeModelCategoryList.size() > 0) {
                    m_spSubSubCategory.setVisibility(View.VISIBLE);
                    m_tvSubSubCategory.setVisibility(View.VISIBLE);

                    for (MakeModelCategory category : makeModelCategoryList) {
                        String key = category.getCategoryId();
                        String value = category.getName();
                        categoryItemList.add(new KeyValue(key, value));
                    }

                    ArrayAdapter<KeyValue> categorySpinnerAdapter = new ArrayAdapter<KeyValue>(this,
                            android.R.layout.simple_spinner_item, categoryItemList);
                    categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    m_spSubSubCategory.setAdapter(categorySpinnerAdapter);

                    m_spSubSubCategory.requestFocus();

                    // When restoring, the advert's stored sub-sub-category is selected, which in
                    // turn runs the sub-sub-category listener and the variant fetch. If no
                    // sub-sub-category is stored, restoring ends here so later selections clear
                    // the levels below.
                    if (m_fromAd) {
                        if (m_advert.getSubSubCategory() != null && !m_advert.getSubSubCategory().isEmpty()) {
                            m_spSubSubCategory.setSelection(getIndex(m_spSubSubCategory, m_advert.getSubSubCategory()));
                            m_spSubSubCategory.setVisibility(View.VISIBLE);
                            m_tvSubSubCategory.setVisibility(View.VISIBLE);

                        }else {
                            m_fromAd = false;
                        }
                    }
                } else {
                    m_spSubSubCategory.setVisibility(View.GONE);
                    m_tvSubSubCategory.setVisibility(View.GONE);

                    m_tvVariant.setVisibility(View.GONE);
                    m_spVariant.setVisibility(View.GONE);
                    m_fromAd = false;
                }
                m_categoryFromAdvert = false;
            }
        }
    }

    /**
     * Loads the variant list for catId from the server. For the "Choose for me" id, it hides the
     * variant spinner and ends restoring instead. The request is asynchronous, and Retrofit on
     * Android delivers the callback on the main thread, which is why the callback can touch the
     * views directly.
     */
    public void changeVariant(String catId) {

        String uncatId = getGeneralCategoryId( false);
        if( uncatId.equals(catId)) {
            m_spVariant.setAdapter(null);
            m_spVariant.setVisibility(View.GONE);
            m_fromAd = false;
        }else {
            if (catId.isEmpty()) {
                m_spSubSubCategory.setAdapter(null);
            } else {

                // The progress dialog cannot be cancelled, so it stays on screen until onResponse
                // or onFailure dismisses it.
                m_progDialog = getProgressDialog(this);
                m_progDialog.setMessage("Please Wait...");
                m_progDialog.setCancelable(false);
                m_progDialog.show();

                IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);

                Call<ArrayList<Category>> categories = categoryService.getCategories(catId);
                categories.enqueue(new Callback<ArrayList<Category>>() {

                    @Override
                    public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {

                        if (m_progDialog != null) {
                            m_progDialog.dismiss();
                        }

                        try {
                            if (response.isSuccessful()) {
                                // If the body is null, the size call below throws, and the catch
                                // block shows the generic error.
                                m_categoryList = response.body();

                                List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
                                categoryItemList.add(new KeyValue("", "Select"));
                                categoryItemList.add(new KeyValue(uncatId, "Choose for me"));

                                if( m_categoryList.size() > 0) {

                                    m_spVariant.setVisibility(View.VISIBLE);
                                    m_tvVariant.setVisibility(View.VISIBLE);

                                    for (Category category : m_categoryList) {
                                        String key = category.getCategoryId();
                                        String value = category.getName();
                                        categoryItemList.add(new KeyValue(key, value));
                                    }

                                    ArrayAdapter<KeyValue> variantSpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertMotoringScreen.this,
                                            android.R.layout.simple_spinner_item, categoryItemList);
                                    variantSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    m_spVariant.setAdapter(variantSpinnerAdapter);
                                    // The variant listener is attached only here, once a list
                                    // exists to choose from.
                                    m_spVariant.setOnItemSelectedListener(m_spVariantListener);
                                    m_spVariant.requestFocus();

                                    // Restores the advert's stored variant once, then clears
                                    // m_fromAd whether or not a variant was stored, which ends
                                    // restoring for the whole chain.
                                    if (m_fromAd) {

                                        if (m_advert.getModelVariant() != null && !m_advert.getModelVariant().isEmpty()) {
                                            m_spVariant.setSelection(getIndex(m_spVariant, m_advert.getModelVariant()));
                                            m_tvVariant.setVisibility(View.VISIBLE);
                                            m_spVariant.setVisibility(View.VISIBLE);

                                        }

                                        m_fromAd = false;
                                    }
                                }else {

                                    m_tvVariant.setVisibility(View.GONE);
                                    m_spVariant.setVisibility(View.GONE);
                                    m_fromAd = false;
                                }

                                // m_categoryFromAdvert is cleared here as well as in
                                // changeSubCategory, but only after a successful response.
                                m_categoryFromAdvert = false;

                            } else {
                                showGenericError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showGenericError();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Category>> call, Throwable t) {

                        if (m_progDialog != null) {
                            m_progDialog.dismiss();
                        }

                        // A refused connection or an unresolved host is reported as a connection
                        // error; every other failure is reported as a generic error.
                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                            showConnectionError( true, null);
                        } else {
                            showGenericError();
                        }


                    }
                });
            }

        }
    }

    /**
     * Stores the chosen variant's name and id, skipping the "Select" row at position 0. Any
     * selection event, including position 0, also ends restoring.
     */
    protected AdapterView.OnItemSelectedListener m_spVariantListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected( AdapterView<?> p, View v, int i, long id ) {
            if( id > 0) {
                KeyValue keyValue = (KeyValue)p.getSelectedItem();
                m_advert.setModelVariant( keyValue.getName() );
                m_advert.setModelVariantId( keyValue.getId() );
            }

            if( m_fromAd) {
                m_fromAd = false;
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Only a RESULT_OK from the seller details request replaces the advert, so edits made on that
     * screen are kept when the user comes back here. The result Intent is expected to carry the
     * advert under "advert".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == POST_ADVERT_REQUEST_CODE) {
                m_advert = (Advert) data.getExtras().getSerializable("advert");
            }

        }
    }

    /**
     * Back returns the current advert to the caller with RESULT_OK rather than cancelling, so the
     * previous screen receives any edits made here.
     */
    @Override
    public void onBackPressed() {
       Intent intent = new Intent();
        intent.putExtra("advert", m_advert);
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    /**
     * One watcher is shared by several fields. It identifies the field that changed by comparing
     * the Editable instance with each field's getEditableText. Price is written only when the text
     * contains a digit: "." is skipped, while "12." parses to 12.0.
     */
    TextWatcher formTextWatch = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }
        public void onTextChanged(CharSequence s, int start, int before, int count){

        }
        public void afterTextChanged(Editable editable) {

            if (editable == m_etSelling.getEditableText()) {
                m_advert.setTitle( m_etSelling.getText().toString());

            }else if(editable == m_etDescription.getEditableText()) {
                m_advert.setDescription( m_etDescription.getText().toString());

            }else if(editable == m_etPrice.getEditableText() && editable.toString().matches(".*[0-9].*")) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));

            }else if(editable == m_etYear.getEditableText()) {
                m_advert.setYear(m_etYear.getText().toString());
            }
        }
    };

}
