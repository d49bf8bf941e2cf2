/*
 * Runs the spares step of posting an advert: it takes an Advert from the launching intent, fetches
 * makes and then child categories for the advert's category, and fills the make, sub category and
 * sub-sub category spinners from the results. A make response starts the category request, and a
 * successful category response calls initView to restore the advert's saved values into the form.
 * Choosing a sub category loads its children through changeSubCategory. The m_fromAd flag is
 * shared across these callbacks so saved selections are restored rather than cleared. Saving
 * validates the form and forwards m_advert to the seller details screen; coming back from it or
 * pressing back hands m_advert along as a result.
 */
package lordeRio.screens;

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
import lordeRio.models.Make;
import lordeRio.retrofitInterfaces.IRetrofitCategories;

import retrofit2.Call;
import retrofit2.Response;

public class PostAdvertSparesScreen extends BasePostAdvertScreen {


        /**
         * Request code passed to startActivityForResult when opening the seller details screen and
         * matched again in onActivityResult.
         */
        private int POST_ADVERT_REQUEST_CODE = 1;

    /**
     * Save control; tapping it runs validateAdvert.
     */
    protected TextView m_tvAdvertSave;
    /**
     * Filled by getMakes with a placeholder row, a fallback row and one row per make, and checked
     * by validateAdvert only while visible.
     */
    private Spinner m_spMake;
    /**
     * Label for m_spMake; getMakes shows it together with the spinner.
     */
    private TextView m_tvMake;

    @Override
        public void onCreate(Bundle savedInstanceState) {
            // The layout must be set before initializeToolBar and the findViewById calls below, or
            // every lookup returns null.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_post_advert_spares_screen);

            initializeToolBar();

            //initialize view elements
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
            m_spMake = (Spinner) findViewById(R.id.pags_spMake);
            m_tvMake = (TextView) findViewById(R.id.pags_tvMake);

            // The save control also hides the keyboard on touch, and intention choices go to the
            // shared intention listener, which supplies m_intention for validateAdvert.
            m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
            m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
            m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);


            //Intent that called this
            Intent intent = getIntent();
            // Without extras nothing is loaded and m_advert stays unset, so the spinners stay
            // empty.
            Bundle b = intent.getExtras();

            // Retrieve all elements from bundle appropriatly.
            if(b!=null)
            {
                // The "advert" key is the same one used when forwarding to the seller details
                // screen, reading its result and returning from onBackPressed.
                m_advert = (Advert)b.getSerializable("advert");
                m_baseCategory = getBaseCategoryById(m_advert.getCategoryId());
                // Starts the load chain: makes first, then categories from the make callback, then
                // initView from the category callback.
                getMakes(m_advert.getCategoryId());
            }

        }

    /**
     * Fetches the child categories of the advert's own category into the sub category spinner. It
     * is only called from the make response in getMakes.
     */
    private void initializeCategories(){
        //initialize retrofit categories service
        IRetrofitCategories categoryService =   Settings.getRetrofit().create(IRetrofitCategories.class);

        Call<ArrayList<Category>> categories = categoryService.getCategories(m_advert.getCategoryId());

        categories.enqueue(new retrofit2.Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {

                // Dismisses the progress dialog that getMakes showed; that callback leaves it open
                // for this one to close.
                if(m_progDialog !=null) {
                    m_progDialog.dismiss();
                }

                try {

                    if (response.isSuccessful()) {
                        m_categoryList = response.body();
                        // The list always starts with a "Select" row with an empty key and a
                        // "Choose for me" row keyed by the general category id, then one row per
                        // category. For example, two categories give four rows at positions 0 to
                        // 3, and the listeners skip position 0.
                        if (m_categoryList.size() > 0) {
                            List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
                            categoryItemList.add(new KeyValue("","Select"));
                            String uncatId = getGeneralCategoryId(false);
                            categoryItemList.add(new KeyValue(uncatId,"Choose for me"));
                            for (Category category : m_categoryList) {
                                String key = category.getCategoryId();
                                String value = category.getName();
                                categoryItemList.add(new KeyValue(key, value));
                            }
                            categorySpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertSparesScreen.this, android.R.layout.simple_spinner_item, categoryItemList);
                            categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            m_spSubCategory.setAdapter(categorySpinnerAdapter);
                        }else {
                            // With no child categories both sub levels are hidden, and
                            // validateAdvert only checks visible spinners, so neither becomes
                            // required.
                            m_spSubSubCategory.setVisibility(View.GONE);
                            m_tvSubSubCategory.setVisibility(View.GONE);
                            m_spSubCategory.setVisibility(View.GONE);
                            m_tvSubCategory.setVisibility(View.GONE);
                        }

                        // Listeners are attached only once this response arrives, so sub category
                        // choices cannot reach changeSubCategory before it.
                        m_spSubCategory.setOnItemSelectedListener(m_spSubCategoryListener);
                        m_spSubSubCategory.setOnItemSelectedListener(m_spSubSubCategoryListener);

                        // initView runs only after a successful response, once the adapter exists,
                        // so getIndex can find the saved sub category.
                        initView(m_advert);
                    } else {
                        showGenericError();
                    }

                } catch (Exception e) {
                    // Any exception while building the rows, such as a null body, ends in the
                    // generic error rather than a crash.
                    e.printStackTrace();
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                if(m_progDialog !=null) {
                    m_progDialog.dismiss();
                }
                // Unreachable-host and refused-connection failures get the connection error; every
                // other failure gets the generic one.
                if(t instanceof ConnectException || t instanceof UnknownHostException){
                    showConnectionError(true,null);
                }else{
                    showGenericError();
                }

            }
        });

    }
    @Override
    public void initializeScreen(){
        super.initializeScreen();

    }


    /**
     * Binds the layout toolbar as the action bar with a title and an up arrow.
     */
    private void initializeToolBar(){

        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Turn off scrolling
        params.setScrollFlags(0);

        ActionBar actionBar = getSupportActionBar();
        // Fails fast when the layout has no toolbar, since the title and up arrow below need an
        // action bar.
        if(actionBar == null){
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_heading_spares));
    }

    @Override
    public void initView(Advert advert){

        if(advert.getIntention() != null && !advert.getIntention().isEmpty()) {
            selectSpinnerItemBySpinnerKeyValue(m_spIntention, advert.getIntention());
        }

        if( advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            // Marks the next sub category and sub-sub category selections as restorations, so the
            // listeners keep the saved sub-sub category and model variant instead of clearing
            // them.
            m_fromAd = true;
            m_spSubCategory.setSelection(getIndex(m_spSubCategory, advert.getSubCategory()));
            m_spSubCategory.setVisibility(View.VISIBLE);
        }

        if( advert.getCondition() != null && !advert.getCondition().isEmpty()){
            m_spCondition.setSelection(getIndex(m_spCondition, advert.getCondition()));
        }

        m_advert.setDescription(advert.getDescription());
        m_advert.setTitle(advert.getTitle());

        // A null or zero price leaves the field empty, so the user sees no "0.0".
        if(m_advert.getPrice() !=null && m_advert.getPrice()>0)
        {
            m_etPrice.setText(String.valueOf(m_advert.getPrice()));
        }

        // The make name is only the presence test; the spinner is matched by make id.
        if( advert.getMake() != null && !advert.getMake().isEmpty()){
            selectSpinnerItemBySpinnerKeyValue(m_spMake,advert.getMakeId());
        }

        super.initView(advert);

        // Watchers are added last, so text set above or inside super.initView does not pass
        // through them.
        m_etSelling.addTextChangedListener(formTextWatch);
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPrice.addTextChangedListener(formTextWatch);
    }


    /**
     * Keeps m_advert in step with the title, description and price fields while the user types.
     * Each field is told apart by comparing the changed Editable with that field's own Editable
     * instance.
     */
    TextWatcher formTextWatch = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if(s == m_etSelling.getEditableText()){
                m_advert.setTitle(m_etSelling.getText().toString());
            }else if(s == m_etDescription.getEditableText()){
                m_advert.setDescription(m_etDescription.getText().toString());
            }else if(s == m_etPrice.getEditableText() && s.toString().matches(".*[0-9].*")){
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }
        }

    };

    /**
     * Stores the chosen sub-sub category on m_advert.
     */
    protected AdapterView.OnItemSelectedListener m_spSubSubCategoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v, int i, long id) {
            // ArrayAdapter item ids equal positions, so an id above zero skips only the "Select"
            // row at position 0.
            if (id > 0) {
                KeyValue keyValue = (KeyValue) adapterView.getSelectedItem();
                m_advert.setSubSubCategory(keyValue.getName());
                m_advert.setSubSubCategoryId(keyValue.getId());

                // The first selection after a restore keeps the saved model variant and clears the
                // flag; any later choice wipes the model variant, since it belonged to the
                // previous sub-sub category.
                if(m_fromAd){
                    m_fromAd=false;
                } else {
                    m_advert.setModelVariant(null);
                    m_advert.setModelVariantId(null);
                }

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    /**
     * Runs the full validation on each tap; moving on happens inside validateAdvert.
     */
    private View.OnClickListener m_saveButtonOnClickListener =new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            validateAdvert(true);
        }
    };


    /**
     * Checks every visible field, marks failures, and either copies the form into m_advert and
     * opens the seller details screen or scrolls to the first failure.
     */
    private void validateAdvert(Boolean save){


        postSuccess = true;
        Boolean valid = true;
        // m_topRequired holds the lowest failing field number in form order: 1 sub category, 2
        // sub-sub category, 3 title, 4 description, 5 price, 6 make. Each check only lowers it, so
        // if the title and price both fail it ends at 3.
        m_topRequired = 0;

        // Hidden spinners are skipped, so a level with no choices is never required.
        if(m_spSubCategory.getVisibility() == View.VISIBLE){
            KeyValue subCategoryKeyValue = (KeyValue) m_spSubCategory.getSelectedItem();
            if(subCategoryKeyValue.getName().equals("Select")){
                // The selected view is the row's TextView, so the red error text changes only what
                // is displayed, not the item behind it.
                TextView errorText = (TextView)m_spSubCategory.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText(getString(R.string.err_required_field));//changes the selected item text to this
                valid=false;
                if(m_topRequired==0 || m_topRequired>1)
                    m_topRequired=1;
            }
        }


        if(m_spSubSubCategory.getVisibility() == View.VISIBLE){
           KeyValue spSubSubCategoryKeyValue = (KeyValue) m_spSubSubCategory.getSelectedItem();
            // The selection is null when changeSubCategory has cleared the adapter for an empty
            // id; that counts as a failure too.
            if(spSubSubCategoryKeyValue == null || (spSubSubCategoryKeyValue != null && spSubSubCategoryKeyValue.getName().equals("Select"))){
                // Without an adapter there is no selected row to mark; the field still fails.
                TextView errorText = (TextView)m_spSubSubCategory.getSelectedView();
                if(errorText != null){
                    errorText.setError(getString(R.string.err_required_field));
                    errorText.setTextColor(Color.RED);//just to highlight that this is an error
                    errorText.setText(getString(R.string.err_required_field));//changes the selected item text to this
                }
                valid=false;
                if(m_topRequired==0 || m_topRequired>2)
                    m_topRequired=2;
            }
        }


        // The title must be non-empty and must pass charCount with bounds 5 and 100; both failures
        // point at field 3.
        if(m_etSelling.getText().toString().isEmpty()){
            m_etSelling.setError(getString(R.string.err_required_field));
            valid=false;
            if(m_topRequired==0 || m_topRequired>3)
                m_topRequired=3;
        } else if(!charCount(m_etSelling,5,100)){
            m_etSelling.setError(getString(R.string.err_selling_char_len));
            valid=false;
            if(m_topRequired==0 || m_topRequired>3)
                m_topRequired=3;
        }else{
            m_etSelling.setError(null);
        }

        // The description uses bounds 30 and 6000 and the same two-message pattern as the title.
        if(m_etDescription.getText().toString().isEmpty()){
            m_etDescription.setError(getString(R.string.err_required_field));
            valid=false;
            if(m_topRequired==0 || m_topRequired>4)
                m_topRequired=4;
        } else if(!charCount(m_etDescription,30, 6000)){
            m_etDescription.setError(getString(R.string.err_description_char_len));
            valid=false;
            if(m_topRequired==0 || m_topRequired>4)
                m_topRequired=4;
        }else{
            m_etDescription.setError(null);
        }

        // Price is checked only while its field is visible.
        if(m_etPrice.getVisibility() == View.VISIBLE){
            // A price without a digit, such as a lone decimal point, is no price.
            if(!m_etPrice.getText().toString().matches(".*[0-9].*")){
                m_etPrice.setError(getString(R.string.err_required_field));
                valid=false;
                if(m_topRequired==0 || m_topRequired>5)
                    m_topRequired=5;
            } else if(Float.parseFloat(m_etPrice.getText().toString())>1000000000){
                m_etPrice.setError(getString(R.string.err_price_val));
                valid=false;
                if(m_topRequired==0 || m_topRequired>5)
                    m_topRequired=5;
            }else{
                m_etPrice.setError(null);
            }
        }

        // The make fails only on the "Select" row, so "Not Applicable" and "Choose for me" both
        // pass.
        if(m_spMake.getVisibility() == View.VISIBLE){
            KeyValue makeKeyValue = (KeyValue) m_spMake.getSelectedItem();
            if(makeKeyValue.getName().equals("Select")){
                TextView errorText = (TextView)m_spMake.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText(getString(R.string.err_required_field));//changes the selected item text to this
                valid=false;
                if(m_topRequired==0 || m_topRequired>6)
                    m_topRequired=6;
            }
        }

        if(m_etDescription.getText().toString().isEmpty()){
            m_etDescription.setError(getString(R.string.err_required_field));
            valid=false;
            if(m_topRequired==0 || m_topRequired>4)
                m_topRequired=4;
        }

        if(valid){
            // Apostrophes are stripped from the stored text, so "Driver's seat" is saved as
            // "Drivers seat".
            m_advert.setDescription(m_etDescription.getText().toString().replaceAll("'",""));
            m_advert.setTitle(m_etSelling.getText().toString().replaceAll("'",""));



            // The sub category and sub-sub category ids are written here only while the sub-sub
            // spinner is visible; otherwise m_advert keeps what the listeners stored.
            if(m_spSubSubCategory.getVisibility() == View.VISIBLE){
                KeyValue subCategory = (KeyValue) m_spSubCategory.getSelectedItem();
                m_advert.setSubCategoryId(subCategory.getId());
                KeyValue subSubCategory = (KeyValue) m_spSubSubCategory.getSelectedItem();
                if(!subSubCategory.getName().equals("Select")){
                    m_advert.setSubSubCategoryId(subSubCategory.getId());
                }
            }

            KeyValue make = (KeyValue) m_spMake.getSelectedItem();
            // "Select" and "Not Applicable" both have empty ids, so either leaves the make on
            // m_advert unchanged.
            if(make!=null && !make.getId().equals("")){
                m_advert.setMake(make.getName());
                m_advert.setMakeId(make.getId());
            }

            // The price is read again from the field rather than taken from the watcher.
            if(m_etPrice.getVisibility() == View.VISIBLE){
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }

            if(m_spCondition.getVisibility() == View.VISIBLE) {
                KeyValue condition = (KeyValue) m_spCondition.getSelectedItem();
                m_advert.setCondition(condition.getName());
                m_advert.setConditionId(condition.getId());
            }

            // m_intention is the intention chosen through the intention spinner listener.
            m_advert.setIntention(m_intention);

            // The seller details screen gets the whole advert and may send back an edited one,
            // which onActivityResult adopts.
            Intent intent = new Intent(this, PostAdvertSellerDetailsScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            intent.putExtras(bundle);
            startActivityForResult(intent,POST_ADVERT_REQUEST_CODE);
        } else {
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * Moves the form to the field named by errorCode and focuses it.
     */
    private final void scrollToTopError(final int errorCode){

        // Posting defers the scroll until the current click has been handled, after the error
        // markers set during validation are in place.
        new Handler().post(new Runnable() {
            @Override
            public void run()
            {
                // Clearing focus first lets requestFocus below move to the failed field, even if
                // it is near the one already focused.
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                // Codes 1 to 5 have cases; code 6, for the make, only clears focus and leaves the
                // scroll position as it is.
                switch (errorCode){
                    case 1: {
                        int top = findViewById(R.id.pags_spSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spSubCategory.requestFocus();
                        break;
                    }
                    case 2: {
                        int top = findViewById(R.id.pags_spSubSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spSubSubCategory.requestFocus();
                        break;
                    }
                    case 3: {
                        int top = findViewById(R.id.pags_etSelling).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etSelling.requestFocus();
                        break;
                    }
                    case 4: {
                        int top = findViewById(R.id.pags_etDescription).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etDescription.requestFocus();
                        break;
                    }
                    case 5: {
                        int top = findViewById(R.id.pags_etPrice).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etPrice.requestFocus();
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void changeSubCategory(String catId) {
       String uncatId = getGeneralCategoryId(false);

        // "Choose for me" carries the general category id, so the sub-sub level is hidden and no
        // request is sent.
        if(uncatId.equals(catId)){
            m_spSubSubCategory.setAdapter(null);
            m_spSubSubCategory.setVisibility(View.GONE);
        }else if(catId.isEmpty()){
            m_spSubSubCategory.setAdapter(null);
        }else{
            // A non-cancelable dialog blocks the form until either callback dismisses it.
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();

            //initialize retrofit categories service
            IRetrofitCategories categoryService =   Settings.getRetrofit().create(IRetrofitCategories.class);

            Call<ArrayList<Category>> categories = categoryService.getCategories(catId);

            categories.enqueue(new retrofit2.Callback<ArrayList<Category>>() {
                @Override
                public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                    if(m_progDialog !=null) {
                        m_progDialog.dismiss();
                    }
                    try {

                        if (response.isSuccessful()) {
                            m_categoryList = response.body();
                            // Rows follow the same Select, Choose for me, then categories pattern
                            // as the sub category spinner.
                            List<KeyValue> categoryItemList = new ArrayList<KeyValue>();
                            categoryItemList.add(new KeyValue("","Select"));
                            categoryItemList.add(new KeyValue(uncatId,"Choose for me"));


                            if(m_categoryList.size()>0){
                                m_spSubSubCategory.setVisibility(View.VISIBLE);
                                m_tvSubSubCategory.setVisibility(View.VISIBLE);

                                for (Category category : m_categoryList) {
                                    String key = category.getCategoryId();
                                    String value = category.getName();
                                    categoryItemList.add(new KeyValue(key, value));
                                }

                                ArrayAdapter<KeyValue> categorySpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertSparesScreen.this, android.R.layout.simple_spinner_item, categoryItemList);
                                categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                m_spSubSubCategory.setAdapter(categorySpinnerAdapter);
                                m_spSubSubCategory.requestFocus();
                                // When restoring, the saved sub-sub category is selected by name;
                                // if there is none, the flag is cleared so later selections count
                                // as the user's own.
                                if(m_fromAd) {
                                        if (m_advert.getSubSubCategory() != null && !m_advert.getSubSubCategory().isEmpty()) {
                                            m_spSubSubCategory.setSelection(getIndex(m_spSubSubCategory, m_advert.getSubSubCategory()));
                                            m_spSubSubCategory.setVisibility(View.VISIBLE);
                                            m_tvSubSubCategory.setVisibility(View.VISIBLE);
                                        } else{
                                                m_fromAd = false;
                                            }
                                    }

                            } else{
                                m_spSubSubCategory.setVisibility(View.GONE);
                                m_tvSubSubCategory.setVisibility(View.GONE);
                            }

                            // Cleared after every successful response, with or without children.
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
                    if(m_progDialog !=null) {
                        m_progDialog.dismiss();
                    }
                    if(t instanceof ConnectException || t instanceof UnknownHostException){
                        showConnectionError(true,null);
                    }else{
                        showGenericError();
                    }

                }
            });
        }
    }

    /**
     * Loads the makes for catId into the make spinner, then starts the category load from the
     * response.
     */
    public void getMakes(String catId) {
        String uncatId = getGeneralCategoryId(false);

        // For the general category id or an empty id, only the sub-sub category spinner is reset
        // and no request is sent, so initializeCategories is never reached on this path.
        if(uncatId.equals(catId)){
            m_spSubSubCategory.setAdapter(null);
            m_spSubSubCategory.setVisibility(View.GONE);
        }else if(catId.isEmpty()){
            m_spSubSubCategory.setAdapter(null);
        }else{
            // This dialog is not dismissed in the response below; the category callback started
            // from there closes it. A make failure closes it directly.
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();

            //initialize retrofit categories service
            IRetrofitCategories categoryService =   Settings.getRetrofit().create(IRetrofitCategories.class);

            Call<ArrayList<Make>> makes = categoryService.getMakes(catId);

            makes.enqueue(new retrofit2.Callback<ArrayList<Make>>() {
                @Override
                public void onResponse(Call<ArrayList<Make>> call, Response<ArrayList<Make>> response) {

                    // The category request starts on every make response, successful or not, but
                    // not on a make failure.
                    initializeCategories();

                    try {

                        if (response.isSuccessful()) {
                            m_makeList = response.body();
                            List<KeyValue> makeItemList = new ArrayList<KeyValue>();
                            makeItemList.add(new KeyValue("","Select"));
                            // For the "Uncategorized" category the second row is "Not Applicable"
                            // with an empty id instead of "Choose for me". With no makes, the
                            // spinner then shows just Select and Not Applicable.
                            if(m_advert.getCategory().equals("Uncategorized")){
                                makeItemList.add(new KeyValue("","Not Applicable"));
                            } else {
                                makeItemList.add(new KeyValue(uncatId, "Choose for me"));
                            }

                            // The make spinner is shown when makes exist or the advert is
                            // uncategorized, so an uncategorized advert always has a make choice.
                            if(m_makeList.size()>0 ||m_advert.getCategory().equals("Uncategorized"))
                            {
                                m_spMake.setVisibility(View.VISIBLE);
                                m_tvMake.setVisibility(View.VISIBLE);

                                for (Make make : m_makeList) {
                                    String key = make.getId();
                                    String value = make.getName();
                                    makeItemList.add(new KeyValue(key, value));
                                }
                                ArrayAdapter<KeyValue> makesSpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertSparesScreen.this, android.R.layout.simple_spinner_item, makeItemList);
                                makesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                m_spMake.setAdapter(makesSpinnerAdapter);
                                m_spMake.requestFocus();

                                // While restoring, the saved make is matched by name, and the flag
                                // is cleared whether or not a make was saved.
                                if(m_fromAd){
                                    if (m_advert.getMake() != null && !m_advert.getMake().isEmpty()) {
                                        m_spMake.setSelection(getIndex(m_spMake, m_advert.getMake()));
                                    }
                                    m_fromAd = false;
                                }
                            } else {
                                m_spMake.setVisibility(View.GONE);
                            }
                            // Base screen setup runs only after a successful make response.
                            initializeScreen();
                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Make>> call, Throwable t) {
                    if(m_progDialog !=null) {
                        m_progDialog.dismiss();
                    }
                    if(t instanceof ConnectException || t instanceof UnknownHostException){
                        showConnectionError(true,null);
                    }else{
                        showGenericError();
                    }

                }
            });
        }
    }


    /**
     * Stores the chosen sub category and loads its children.
     */
    private AdapterView.OnItemSelectedListener m_spSubCategoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v, int i, long id) {
            // As with the sub-sub listener, an id above zero skips only the "Select" row.
            if (id > 0) {
                KeyValue keyValue = (KeyValue) adapterView.getSelectedItem();
                m_advert.setSubCategory(keyValue.getName());
                m_advert.setSubCategoryId(keyValue.getId());

                // A choice the user makes clears the old sub-sub category, which may not belong to
                // the new parent; a restored choice keeps it.
                if(!m_fromAd){
                    m_advert.setSubSubCategory(null);
                    m_advert.setSubSubCategoryId(null);
                }
                // A "Choose for me" row passes the general category id, which makes
                // changeSubCategory hide the sub-sub level.
                changeSubCategory(keyValue.getId());

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    //When you return to get back information from the activity called going back usses the following method
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result for the seller details request replaces m_advert, so edits made
        // on that screen survive coming back to this one.
        if (resultCode == RESULT_OK) {

            if (requestCode == POST_ADVERT_REQUEST_CODE) {
                m_advert = (Advert) data.getExtras().getSerializable("advert");
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("advert",m_advert);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
    }
