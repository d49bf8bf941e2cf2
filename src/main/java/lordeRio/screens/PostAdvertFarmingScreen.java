/*
 * Drives the farming step of posting an advert: it takes an Advert from the launching intent,
 * fills a form from it, and keeps the two in step as the user edits. Sub-categories load from the
 * category service first; only after that reply does initView fill the fields, attach the text
 * watcher and attach the spinner listeners. Choosing a sub-category changes which fields are
 * visible and starts a second fetch that fills the sub-sub-category spinner. Saving checks every
 * visible field, scrolls to the first error or sends the advert on to the seller details screen.
 * The advert is passed back to the caller on back press.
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
import lordeRio.retrofitInterfaces.IRetrofitCategories;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most widget fields and the shared advert state (m_advert, m_fromAd, m_categoryList,
 * m_progDialog) live in BasePostAdvertScreen; this class adds the hours, land area and livestock
 * widgets.
 */
public class PostAdvertFarmingScreen extends BasePostAdvertScreen {

    /**
     * Sent with the seller details request and checked again in onActivityResult, so only that
     * screen's reply replaces m_advert.
     */
    private int POST_ADVERT_REQUEST_CODE = 1;
    private EditText m_etHoursUsage;
    private EditText m_etLandArea;
    protected TextView m_tvAdvertSave;
    private TextView m_tvHoursUsage;
    private TextView m_tvLandArea;
    private TextView m_tvLivestock;
    private TextView m_tvDescription;
    /**
     * One watcher is shared by the title, description, price and hours fields, and it writes each
     * edit straight into m_advert. initView adds it only after the fields are filled, so the
     * initial setText calls do not write back.
     */
    TextWatcher formTextWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The Editable passed in is matched by identity against each field's own Editable to
            // tell which field changed.
            if (editable == m_etSelling.getEditableText()) {
                m_advert.setTitle(m_etSelling.getText().toString());
            } else if (editable == m_etDescription.getEditableText()) {
                m_advert.setDescription(m_etDescription.getText().toString());
            } else if (editable == m_etPrice.getEditableText() && editable.toString().matches(".*[0-9].*")) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }

            // An empty hours field is skipped, so clearing the field keeps the last stored hours
            // value.
            if (editable == m_etHoursUsage.getEditableText() && editable.length() > 0) {
                m_advert.setHours(Integer.valueOf(m_etHoursUsage.getText().toString()));
            }
        }
    };

    /**
     * The save control does not submit directly; validateAdvert(true) decides whether to move to
     * the seller details screen or scroll to an error.
     */
    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateAdvert(true);
        }
    };

    /**
     * Writes the chosen sub-sub-category name and id into the advert. It is attached once the
     * first category reply arrives.
     */
    protected AdapterView.OnItemSelectedListener m_spSubSubCategoryListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // ArrayAdapter uses the row position as its id, so id > 0 skips row 0, the "Select"
            // placeholder. "Choose for me" at position 1 is still stored.
            if (id > 0) {
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();
                m_advert.setSubSubCategory(keyValue.getName());
                m_advert.setSubSubCategoryId(keyValue.getId());
                // The first real sub-sub choice ends the restore phase that initView started, so
                // later sub-category changes clear the sub-sub choice again.
                if (m_fromAd) {
                    m_fromAd = false;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Stores the chosen sub-category, switches field visibility to suit it, and then loads its
     * children through changeSubCategory.
     */
    private AdapterView.OnItemSelectedListener m_spSubCategoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (id > 0) {
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();
                m_advert.setSubCategory(keyValue.getName());
                m_advert.setSubCategoryId(keyValue.getId());
                m_tvLivestock.setVisibility(View.GONE);
                m_tvDescription.setVisibility(View.VISIBLE);
                // Hours of use are hidden for these two sub-categories. validateAdvert then skips
                // the hours check, because that check only runs while the field is visible.
                if (keyValue.getName().equals("Livestock") || keyValue.getName().equals("Precision Farming")) {
                    m_etHoursUsage.setVisibility(View.GONE);
                    m_tvHoursUsage.setVisibility(View.GONE);
                } else {
                    m_etHoursUsage.setVisibility(View.VISIBLE);
                    m_tvHoursUsage.setVisibility(View.VISIBLE);
                }
                // Livestock hides condition and intention. Any other sub-category shows them
                // again.
                if (keyValue.getName().equals("Livestock")) {
                    m_tvLivestock.setVisibility(View.VISIBLE);
                    m_tvDescription.setVisibility(View.GONE);
                    m_spCondition.setVisibility(View.GONE);
                    m_tvCondition.setVisibility(View.GONE);
                    m_spIntention.setVisibility(View.GONE);
                    m_tvIntention.setVisibility(View.GONE);
                    m_tvSubSubCategory.setText("Sub Category");

                } else {
                    // Outside Livestock the sub-sub label is blank under the "Farming" category
                    // and reads "Model" otherwise.
                    if (m_advert.getCategory().equals("Farming"))
                        m_tvSubSubCategory.setText("");

                    else
                        m_tvSubSubCategory.setText("Model");
                    m_tvDescription.setText("Description");
                    m_spCondition.setVisibility(View.VISIBLE);
                    m_tvCondition.setVisibility(View.VISIBLE);
                    m_spIntention.setVisibility(View.VISIBLE);
                    m_tvIntention.setVisibility(View.VISIBLE);
                }
                // A manual change of sub-category drops any earlier sub-sub choice. While
                // restoring a saved advert, m_fromAd keeps it so changeSubCategory can select it
                // again.
                if (!m_fromAd) {
                    m_advert.setSubSubCategory(null);
                    m_advert.setSubSubCategoryId(null);

                }
                // Runs last, after the visibility changes, because it may hide or show the sub-sub
                // spinner again depending on the chosen id and the reply.
                changeSubCategory(keyValue.getId());

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Binds every view before anything reads them, then reads the advert from the "advert" extra
     * and starts loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_advert_farming_screen);
        // Initialize
        initializeToolBar();
        m_etDescription = (EditText) findViewById(R.id.pags_etDescription);
        m_tvDescription = (TextView) findViewById(R.id.pags_tvDescription);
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

        // Farming Specific
        m_tvHoursUsage = (TextView) findViewById(R.id.pags_tvHoursUsage);
        m_etHoursUsage = (EditText) findViewById(R.id.pags_etHoursUsage);
        m_tvLandArea = (TextView) findViewById(R.id.pags_tvLandArea);
        m_etLandArea = (EditText) findViewById(R.id.pags_etLandArea);
        m_tvLivestock = (TextView) findViewById(R.id.pags_tvLivestock);
        // Listeners
        m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
        // The save control also carries the base class's touch listener, which hides the keyboard
        // as it is pressed.
        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);
        // Get the advert from the intent
        Intent intent = getIntent();
        Bundle bundleExtras = intent.getExtras();
        // Without extras no advert is read and initializeScreen is never called, so the form stays
        // empty.
        if (bundleExtras != null) {
            m_advert = (Advert) bundleExtras.getSerializable("advert");
            m_baseCategory = getBaseCategory(m_advert.getCategory());
            initializeScreen();
        }
    }

    /**
     * Starts the asynchronous category fetch, then runs the base setup. The form itself is filled
     * later, from the fetch reply.
     */
    @Override
    public void initializeScreen() {
        initializeCategories();
        super.initializeScreen();
    }

    /**
     * Makes the toolbar the action bar and gives it no scroll flags, so it stays pinned. It throws
     * at once if no action bar results, because the back-arrow and title setup below would have
     * nothing to act on.
     */
    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);
        ((AppBarLayout.LayoutParams) m_toolbar.getLayoutParams()).setScrollFlags(0);
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(getText(R.string.toolbar_heading_farming));
    }

    /**
     * Called from the first category reply, after the sub-category adapter exists, so the saved
     * sub-category can be found by name in it.
     */
    @Override
    public void initView(Advert advert) {
        // Select spinner values based on advert
        // Init values
        if (advert.getIntention() != null && !advert.getIntention().isEmpty())
            selectSpinnerItemBySpinnerKeyValue(m_spIntention, advert.getIntention());
        if (advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            // Set before the selection is made; the sub-category listener reads it when that
            // selection fires and keeps the saved sub-sub-category.
            m_fromAd = true;
            m_spSubCategory.setSelection(getIndex(m_spSubCategory, advert.getSubCategory()));
            m_spSubCategory.setVisibility(View.VISIBLE);
        }

        if (advert.getCondition() != null && !advert.getCondition().isEmpty())
            m_spCondition.setSelection(getIndex(m_spCondition, advert.getCondition()));
        m_etDescription.setText(m_advert.getDescription());
        m_etSelling.setText(m_advert.getTitle());
        // Hours are written without a check, unlike price, which is shown only when it is above
        // zero.
        m_etHoursUsage.setText(String.valueOf(m_advert.getHours()));
        if (m_advert.getPrice() != null && m_advert.getPrice() > 0) {
            m_etPrice.setText(String.valueOf(m_advert.getPrice()));
        }
        super.initView(advert);
        // Watchers are added last so the values just copied in are not written back into m_advert.
        m_etSelling.addTextChangedListener(formTextWatch);
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPrice.addTextChangedListener(formTextWatch);
        m_etHoursUsage.addTextChangedListener(formTextWatch);
    }

    /**
     * Each failed field gets an error and lowers m_topRequired to its slot: 1 sub-category, 2
     * sub-sub-category, 3 title, 4 description, 5 price or hours. The smallest slot becomes the
     * scroll target.
     */
    private void validateAdvert(Boolean save) {
        Boolean valid = true;
        KeyValue keyValue;
        postSuccess = true;
        // Reset on each call so a slot from an earlier attempt cannot steer the scroll.
        m_topRequired = 0;
        // Must have a SubCategory, when the category has any (an empty list leaves no adapter)
        keyValue = (KeyValue) m_spSubCategory.getSelectedItem();
        // The placeholder row counts as no choice. The text of the shown row is swapped for the
        // error message so it stands out in the closed spinner.
        if (keyValue != null && keyValue.getName().equals("Select")) {
            TextView errorText = (TextView) m_spSubCategory.getSelectedView();
            errorText.setError(getString(R.string.err_required_field));
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(getString(R.string.err_required_field));
            valid = false;
            // The test keeps the smallest slot. Example: a title error sets 3; a later price error
            // tests 3 > 5, which is false, so 3 stays and the form scrolls to the title.
            if (m_topRequired == 0 || m_topRequired > 1)
                m_topRequired = 1;
        }

        // Must have model
        if (m_spSubSubCategory.getVisibility() == View.VISIBLE) {
            keyValue = (KeyValue) m_spSubSubCategory.getSelectedItem();
            // A null item means changeSubCategory left the spinner visible with no adapter, so
            // there is nothing to choose. It still fails, and the error text is set only if a row
            // view exists.
            if (keyValue == null) {
                // Without an adapter the spinner has no selected row to mark
                TextView errorText = (TextView) m_spSubSubCategory.getSelectedView();
                if (errorText != null) {
                    errorText.setError(getString(R.string.err_required_field));
                    errorText.setTextColor(Color.RED);//just to highlight that this is an error
                    errorText.setText(getString(R.string.err_required_field));
                }
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2)
                    m_topRequired = 2;
            } else if (keyValue != null && keyValue.getName().equals("Select")) {
                TextView errorText = (TextView) m_spSubSubCategory.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2)
                    m_topRequired = 2;
            }
        }
        // Must have selling name
        if (m_etSelling.getText().toString().isEmpty()) {
            // An empty title and a title of the wrong length both use slot 3. The error is cleared
            // only when the title passes.
            m_etSelling.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 3)
                m_topRequired = 3;
        } else if (!charCount(m_etSelling, 5, 100)) {
            // The title must be between 5 and 100 characters, as charCount measures them.
            m_etSelling.setError(getString(R.string.err_selling_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 3)
                m_topRequired = 3;
        } else
            m_etSelling.setError(null);

        // Checked only while visible. Hours errors share slot 5 with price, so scrollToTopError
        // moves to the price field for them.
        if (m_etHoursUsage.getVisibility() == View.VISIBLE) {
            if (m_etHoursUsage.getText().toString().isEmpty()) {
                m_etHoursUsage.setError(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 5)
                    m_topRequired = 5;
            } else
                m_etHoursUsage.setError(null);
        }
        // Must have description
        if (m_etDescription.getText().toString().isEmpty()) {
            m_etDescription.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4)
                m_topRequired = 4;
        } else if (!charCount(m_etDescription, 30, 6000)) {
            // The description must be between 30 and 6000 characters.
            m_etDescription.setError(getString(R.string.err_description_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4)
                m_topRequired = 4;
        } else
            m_etDescription.setError(null);

        // Must have a price
        if (m_etPrice.getVisibility() == View.VISIBLE) {
            // A price without a digit, such as a lone decimal point, is no price
            if (!m_etPrice.getText().toString().matches(".*[0-9].*")) {
                m_etPrice.setError(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 5)
                    m_topRequired = 5;
            } else if (Float.parseFloat(m_etPrice.getText().toString()) > 1E9f) {
                // Prices above one billion are refused. Example: "1500000000" parses to 1.5E9,
                // which is greater than 1E9f, so the price error is shown.
                m_etPrice.setError(getString(R.string.err_price_val));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 5)
                    m_topRequired = 5;
            } else
                m_etPrice.setError(null);
        }

        // If valid, move onto the seller details screen
        if (valid == true) {
            // Map the details to the m_advert
            m_advert.setDescription(m_etDescription.getText().toString().replaceAll("'", ""));
            // Apostrophes are stripped from the title and the description before they are stored,
            // while the watcher had stored the raw text.
            m_advert.setTitle(m_etSelling.getText().toString().replaceAll("'", ""));
            if (m_etHoursUsage.getVisibility() == View.VISIBLE
                    && !m_etHoursUsage.getText().toString().isEmpty())
                m_advert.setHours(Integer.valueOf(m_etHoursUsage.getText().toString()));
            // Land area has no check. It is stored only when the field is not empty.
            if (!m_etLandArea.getText().toString().isEmpty())
                m_advert.setLandArea(Integer.valueOf(m_etLandArea.getText().toString()));
            KeyValue subCategory = (KeyValue) m_spSubCategory.getSelectedItem();
            if (subCategory != null)
                m_advert.setSubCategoryId(subCategory.getId());
            // If this spinner is visible here it has a real selection, because the null and
            // "Select" cases already failed validation. "Select" is still guarded.
            if (m_spSubSubCategory.getVisibility() == View.VISIBLE) {
                KeyValue subSubCategory = (KeyValue) m_spSubSubCategory.getSelectedItem();
                if (!subSubCategory.getName().equals("Select")) {
                    m_advert.setSubSubCategoryId(subSubCategory.getId());
                }
            }
            if (m_etPrice.getVisibility() == View.VISIBLE)
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            if (m_spCondition.getVisibility() == View.VISIBLE) {
                KeyValue condition = (KeyValue) m_spCondition.getSelectedItem();
                m_advert.setCondition(condition.getName());
                m_advert.setConditionId(condition.getId());
            }
            // m_intention comes from the base class's intention spinner listener.
            m_advert.setIntention(m_intention);
            // Start the seller details activity
            Intent i = new Intent(this, PostAdvertSellerDetailsScreen.class);
            Bundle b = new Bundle();
            b.putSerializable("advert", m_advert);
            // Add it to the intent.
            i.putExtras(b);
            // The seller details screen receives the advert and may return a changed one;
            // onActivityResult picks it up.
            startActivityForResult(i, POST_ADVERT_REQUEST_CODE);
        } else {
            // Scroll to the first error
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * Posting to a Handler defers the scroll until the current event is done, after the error
     * texts have been applied. Each slot from validateAdvert maps to one view, which is scrolled
     * to and given focus.
     */
    private final void scrollToTopError(final int errorCode) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Clearing the current focus first lets the requestFocus below move focus even
                // when a field already holds it.
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                int top = 0;
                // Slot 0, or any value outside 1 to 5, matches no case, so nothing scrolls.
                switch (errorCode) {
                    case 1:
                        // Category
                        top = findViewById(R.id.pags_spSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spSubCategory.requestFocus();
                        break;
                    case 2:
                        // sub subcat
                        top = findViewById(R.id.pags_spSubSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_spSubSubCategory.requestFocus();
                        break;
                    case 3:
                        // selling
                        top = findViewById(R.id.pags_etSelling).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etSelling.requestFocus();
                        break;
                    case 4:
                        // description
                        top = findViewById(R.id.pags_etDescription).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etDescription.requestFocus();
                        break;
                    case 5:
                        // price
                        top = findViewById(R.id.pags_etPrice).getTop();
                        m_svFormContainer.scrollTo(0, top);
                        m_etPrice.requestFocus();
                        break;
                }
            }
        });
    }

    /**
     * Shows a blocking progress dialog, then fetches the children of the advert's category. The
     * reply fills the sub-category spinner, attaches both spinner listeners and calls initView, so
     * the form is filled only after a successful reply.
     */
    private void initializeCategories() {
        // Show the loader till the categories have loaded.
        m_progDialog = getProgressDialog(this);
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();
        m_baseCategory = getBaseCategory(m_advert.getCategory());
        IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
        Call<ArrayList<Category>> categories = categoryService.getCategories(m_advert.getCategoryId());
        categories.enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                if (m_progDialog != null)
                    m_progDialog.dismiss();
                try {
                    if (response.isSuccessful()) {
                        m_categoryList = response.body();
                        // The size is read from the response body; any exception here is caught
                        // below and reported as a generic error.
                        if (m_categoryList.size() > 0) {
                            List<KeyValue> categoryItemList = new ArrayList<>();
                            // Row 0 is the "Select" placeholder with an empty id, and row 1 is
                            // "Choose for me" with the general category id. The fetched categories
                            // follow from row 2.
                            categoryItemList.add(new KeyValue("", "Select"));
                            String uncatId = getGeneralCategoryId(false);
                            categoryItemList.add(new KeyValue(uncatId, "Choose for me"));
                            for (Category c : m_categoryList) {
                                String key = c.getCategoryId();
                                String value = c.getName();
                                categoryItemList.add(new KeyValue(key, value));
                            }
                            categorySpinnerAdapter = new ArrayAdapter<>(PostAdvertFarmingScreen.this, android.R.layout.simple_spinner_item, categoryItemList);
                            categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            m_spSubCategory.setAdapter(categorySpinnerAdapter);
                        } else {
                            // A category with no children hides both spinners and their labels.
                            // The sub-category check in validateAdvert then finds no selected item
                            // and passes.
                            m_spSubSubCategory.setVisibility(View.GONE);
                            m_tvSubSubCategory.setVisibility(View.GONE);
                            m_spSubCategory.setVisibility(View.GONE);
                            m_tvSubCategory.setVisibility(View.GONE);
                        }
                        // Listeners are attached only after the adapter is set, and initView below
                        // still makes the saved selection.
                        m_spSubCategory.setOnItemSelectedListener(m_spSubCategoryListener);
                        m_spSubSubCategory.setOnItemSelectedListener(m_spSubSubCategoryListener);
                        // The form is filled even when the sub-category list is empty.
                        initView(m_advert);
                    } else {
                        showGenericError();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                if (m_progDialog != null)
                    m_progDialog.dismiss();
                // Connection and unknown-host failures show the connection error; every other
                // failure shows the generic error.
                if (t instanceof ConnectException || t instanceof UnknownHostException)
                    showConnectionError(true, null);
                else
                    showGenericError();
            }
        });
    }

    /**
     * Loads the children of a sub-category into the sub-sub spinner. "Choose for me" needs no
     * children, so the spinner is hidden with no fetch.
     */
    @Override
    public void changeSubCategory(String catId) {
        String uncatId = getGeneralCategoryId(false);
        if (uncatId.equals(catId)) {
            m_spSubSubCategory.setAdapter(null);
            m_spSubSubCategory.setVisibility(View.GONE);
        } else if (catId.isEmpty()) {
            // An empty id leaves the spinner visible with no adapter, so validateAdvert reports it
            // as a missing choice.
            m_spSubSubCategory.setAdapter(null);
            m_spSubSubCategory.setVisibility(View.VISIBLE);
        } else {
            // Show the loader till the categories have loaded.
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();
            IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
            Call<ArrayList<Category>> categories = categoryService.getCategories(catId);
            categories.enqueue(new Callback<ArrayList<Category>>() {
                @Override
                public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                    if (m_progDialog != null)
                        m_progDialog.dismiss();
                    try {
                        if (response.isSuccessful()) {
                            // Overwrites the shared m_categoryList with this level's children,
                            // replacing the sub-category list stored by the first fetch.
                            m_categoryList = response.body();
                            List<KeyValue> categoryItemList = new ArrayList<>();
                            categoryItemList.add(new KeyValue("", "Select"));
                            categoryItemList.add(new KeyValue(uncatId, "Choose for me"));
                            if (m_categoryList.size() > 0) {
                                m_spSubSubCategory.setVisibility(View.VISIBLE);
                                m_tvSubSubCategory.setVisibility(View.VISIBLE);
                                for (Category c : m_categoryList) {
                                    String key = c.getCategoryId();
                                    String value = c.getName();
                                    categoryItemList.add(new KeyValue(key, value));
                                }
                                ArrayAdapter<KeyValue> categorySpinnerAdapter = new ArrayAdapter<KeyValue>(PostAdvertFarmingScreen.this, android.R.layout.simple_spinner_item, categoryItemList);
                                categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                m_spSubSubCategory.setAdapter(categorySpinnerAdapter);
                                m_spSubSubCategory.requestFocus();
                                // While restoring a saved advert, the saved sub-sub-category is
                                // selected again by name. If there is none, the restore phase ends
                                // here.
                                if (m_fromAd) {
                                    if (m_advert.getSubSubCategory() != null && !m_advert.getSubSubCategory().isEmpty()) {
                                        m_spSubSubCategory.setSelection(getIndex(m_spSubSubCategory, m_advert.getSubSubCategory()));
                                        m_spSubSubCategory.setVisibility(View.VISIBLE);
                                        m_tvSubSubCategory.setVisibility(View.VISIBLE);
                                    } else {
                                        m_fromAd = false;
                                    }
                                }
                            } else {
                                m_spSubSubCategory.setVisibility(View.GONE);
                                m_tvSubSubCategory.setVisibility(View.GONE);
                            }
                            // Cleared after every successful reply, whether or not it had
                            // children.
                            m_categoryFromAdvert = false;
                        } else {
                            showGenericError();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                    if (m_progDialog != null)
                        m_progDialog.dismiss();
                    if (t instanceof ConnectException || t instanceof UnknownHostException)
                        showConnectionError(true, null);
                    else
                        showGenericError();
                }
            });
        }
    }

    /**
     * Replaces m_advert with the copy the seller details screen returned, so changes made there
     * survive a return to this form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == POST_ADVERT_REQUEST_CODE) {
            // Get the advert from the returned intent
            Bundle b = data.getExtras();
            // Get the advert.
            m_advert = (Advert) b.getSerializable("advert");
        }
    }

    /**
     * Back always reports RESULT_OK with the current advert, so the calling screen gets any edits
     * made here.
     */
    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("advert", m_advert);
        setResult(RESULT_OK, result);
        finish();
    }

}
