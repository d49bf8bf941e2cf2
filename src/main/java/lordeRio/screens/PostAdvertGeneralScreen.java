/*
 * Runs the general step of posting an advert, working on an Advert received in the "advert" extra.
 * onCreate binds the views and then calls initializeScreen, which fills the sub-category spinner
 * from Category rows whose parent_id is the advert's category id before handing over to the base
 * class. initView restores saved selections, and formTextWatch then copies title, description and
 * price edits into the advert. Saving validates the form, scrolls to the highest failing field or
 * sends the advert to PostAdvertSellerDetailsScreen. The advert that screen returns replaces
 * m_advert, and pressing back hands m_advert to the caller.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.KeyValue;

public class PostAdvertGeneralScreen extends BasePostAdvertScreen {

    /**
     * Passed to startActivityForResult and checked again in onActivityResult to recognise the
     * result of the seller details screen.
     */
    private int POST_ADVERT_REQUEST_CODE = 1;
    protected TextView m_tvAdvertSave;
    private TextView m_tvPets;

    /**
     * Text change listener for text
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
            // One watcher is shared by three fields, so the changed field is found by comparing
            // the Editable instance with each field's own Editable.
            if (editable == m_etSelling.getEditableText()) {
                m_advert.setTitle(m_etSelling.getText().toString());
            } else if (editable == m_etDescription.getEditableText()) {
                m_advert.setDescription(m_etDescription.getText().toString());
            } else if (editable == m_etPrice.getEditableText() && editable.toString().matches(".*[0-9].*")) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }
        }
    };

    /**
     * On save button click
     */
    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateAdvert(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_advert_general_screen);
        initializeToolBar();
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
        m_tvPets = (TextView) findViewById(R.id.pags_tvPets);
        //Set button click listener
        m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
        m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);

        // The caller's advert becomes the working copy here, and initializeScreen reads it, so
        // this must run before that call.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            m_advert = (Advert) extras.getSerializable("advert");
        }
        initializeScreen();
    }

    @Override
    public void initializeScreen() {
        m_baseCategory = getBaseCategoryById(m_advert.getCategoryId());
        // The pets label is shown only when the advert's category name is exactly "Pets".
        if (m_advert.getCategory().equals("Pets")) {
            m_tvPets.setVisibility(View.VISIBLE);
        } else {
            m_tvPets.setVisibility(View.GONE);
        }

        m_categoryList = Category.find(Category.class, "parent_id = ?",
                String.valueOf(m_advert.getCategoryId()));
        // An advert already marked "Uncategorized" gets an empty list, which takes the else branch
        // below and hides both sub-category levels.
        if (m_advert.getSubCategory() != null && m_advert.getSubCategory().equals("Uncategorized")) {
            m_categoryList = new ArrayList<>();
        }
        if (m_categoryList.size() > 0) {
            List<KeyValue> categoryItemList = new ArrayList<>();
            // Row order is fixed: the "Select" placeholder with an empty id at index 0, "Choose
            // for me" at index 1 with the general category id, then one row per child category.
            // Three children give five rows. validateAdvert treats the "Select" name as no choice.
            categoryItemList.add(new KeyValue("", "Select"));
            String uncatId = getGeneralCategoryId(false);
            categoryItemList.add(new KeyValue(uncatId, "Choose for me"));
            for (Category category : m_categoryList) {
                String key = category.getCategoryId();
                String value = category.getName();
                categoryItemList.add(new KeyValue(key, value));
            }
            categorySpinnerAdapter = new ArrayAdapter<KeyValue>(this,
                    android.R.layout.simple_spinner_item, categoryItemList);
            categorySpinnerAdapter.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            m_spSubCategory.setAdapter(categorySpinnerAdapter);
        } else {
            // With no child categories, both spinner levels and their labels are hidden.
            // validateAdvert then skips the sub-sub-category check, because it only runs while
            // that spinner is visible.
            m_spSubSubCategory.setVisibility(View.GONE);
            m_tvSubSubCategory.setVisibility(View.GONE);
            m_spSubCategory.setVisibility(View.GONE);
            m_tvSubCategory.setVisibility(View.GONE);
        }
        // Listeners are attached after the adapter is set, in both branches.
        m_spSubCategory.setOnItemSelectedListener(m_spSubCategoryListener);
        m_spSubSubCategory.setOnItemSelectedListener(m_spSubSubCategoryListener);
        super.initializeScreen();
    }

    /**
     * Initialize the tool bar to be used
     */
    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)
                m_toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the form.
        params.setScrollFlags(0);

        ActionBar actionBar = getSupportActionBar();
        // Fails at once if setSupportActionBar left no action bar, because the title and up button
        // below need one.
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, " +
                    "have you forgotten to include a m_toolbar?");
        }

        // Add back button
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getText(R.string.toolbar_heading_general_post));
    }

    @Override
    public void initView(Advert advert) {
        // Restores any values already stored on the advert into the spinners, so returning to this
        // step shows the earlier choices.
        if (advert.getIntention() != null && !advert.getIntention().isEmpty()) {
            selectSpinnerItemBySpinnerKeyValue(m_spIntention, advert.getIntention());
        }
        if (advert.getSubCategory() != null && !advert.getSubCategory().isEmpty()) {
            // Marks that the sub-category selection comes from the stored advert. It is set before
            // the selection is changed.
            m_fromAd = true;
            if (!advert.getSubCategory().equals("Uncategorized")) {
                m_spSubCategory.setSelection(getIndex(m_spSubCategory, advert.getSubCategory()));
                m_spSubCategory.setVisibility(View.VISIBLE);
            }
        }
        if (advert.getCondition() != null && !advert.getCondition().isEmpty()) {
            m_spCondition.setSelection(getIndex(m_spCondition, advert.getCondition()));
        }
        super.initView(advert);
        // Watchers are attached last, so only edits made after this point are copied into the
        // advert by formTextWatch.
        m_etSelling.addTextChangedListener(formTextWatch);
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPrice.addTextChangedListener(formTextWatch);
    }

    /**
     * Checks fields in form order. Each failure sets an error and lowers m_topRequired to that
     * field's code: 1 sub-category, 2 sub-sub-category, 3 title, 4 description, 5 price. If title
     * (3) and price (5) both fail, 3 stays and the form scrolls to the title.
     */
    private void validateAdvert(Boolean save) {
        postSuccess = true;
        Boolean valid = true;
        m_topRequired = 0;
        // Check sub-category has value
        KeyValue subCategoryKeyValue = (KeyValue) m_spSubCategory.getSelectedItem();
        if (subCategoryKeyValue != null) {
            // The placeholder row counts as missing: the shown row's text is replaced by the error
            // message in red.
            if (subCategoryKeyValue.getName().equals("Select")) {
                TextView errorText = (TextView) m_spSubCategory.getSelectedView();
                errorText.setError(getString(R.string.err_required_field));
                errorText.setTextColor(Color.RED);
                errorText.setText(getString(R.string.err_required_field));
                valid = false;
                // Keeps the smallest code seen so far; 0 means no error yet.
                if (m_topRequired == 0 || m_topRequired > 1) {
                    m_topRequired = 1;
                }
            }
        }
        // Check sub-sub-category has value
        if (m_spSubSubCategory.getVisibility() == View.VISIBLE) {
            KeyValue spSubSubCategoryKeyValue = (KeyValue)
                    m_spSubSubCategory.getSelectedItem();
            if (spSubSubCategoryKeyValue == null
                    ||
                    (spSubSubCategoryKeyValue != null
                            && spSubSubCategoryKeyValue.getName().equals("Select"))) {
                // Without an adapter there is no selected row to mark.
                TextView errorText = (TextView) m_spSubSubCategory.getSelectedView();
                if (errorText != null) {
                    errorText.setError(getString(R.string.err_required_field));
                    errorText.setTextColor(Color.RED);
                    errorText.setText(getString(R.string.err_required_field));
                }
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 2) {
                    m_topRequired = 2;
                }
            }
        }

        // Check selling field has value
        if (m_etSelling.getText().toString().isEmpty()) {
            m_etSelling.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 3) {
                m_topRequired = 3;
            }
        }// Check selling field has between 5 and 100 characters
        else if (!charCount(m_etSelling, 5, 100)) {
            m_etSelling.setError(getString(R.string.err_selling_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 3) {
                m_topRequired = 3;
            }
        } else {
            m_etSelling.setError(null);
        }

        // Check description field has value
        if (m_etDescription.getText().toString().isEmpty()) {
            m_etDescription.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4) {
                m_topRequired = 4;
            }
        }// Check description field has between 30 and 6000 characters
        else if (!charCount(m_etDescription, 30, 6000)) {
            m_etDescription.setError(getString(R.string.err_description_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4) {
                m_topRequired = 4;
            }
        } else {
            m_etDescription.setError(null);
        }

        // Price rules apply only while the price field is shown.
        if (m_etPrice.getVisibility() == View.VISIBLE) {
            // Check price field has value (a lone decimal point has no digit, so no value)
            if (!m_etPrice.getText().toString().matches(".*[0-9].*")) {
                m_etPrice.setError(getString(R.string.err_required_field));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 5) {
                    m_topRequired = 5;
                }
            } else if (Float.parseFloat(m_etPrice.getText().toString()) > 1000000000) {
                m_etPrice.setError(getString(R.string.err_price_val));
                valid = false;
                if (m_topRequired == 0 || m_topRequired > 5) {
                    m_topRequired = 5;
                }
            } else {
                m_etPrice.setError(null);
            }
        }

        if (valid) {
            // Apostrophes are removed before storing, so "Bob's bike" is saved as "Bobs bike".
            m_advert.setTitle(m_etSelling.getText().toString().replaceAll("'", ""));
            m_advert.setDescription(m_etDescription.getText().toString().replaceAll("'", ""));
            KeyValue subCategory = (KeyValue) m_spSubCategory.getSelectedItem();
            if (subCategory != null) {
                // The id is stored for any selected row, including "Choose for me", whose id came
                // from getGeneralCategoryId.
                m_advert.setSubCategoryId(subCategory.getId());
                if (m_spSubSubCategory.getVisibility() == View.VISIBLE) {
                    KeyValue subSubCategory = (KeyValue) m_spSubSubCategory.getSelectedItem();
                    // A sub-sub-category still on its placeholder is not written to the advert.
                    if (!subSubCategory.getName().equals("Select")) {
                        m_advert.setSubSubCategoryId(subSubCategory.getId());
                    }
                }
            }
            if (m_etPrice.getVisibility() == View.VISIBLE) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }

            if (m_spCondition.getVisibility() == View.VISIBLE) {
                KeyValue condition = (KeyValue) m_spCondition.getSelectedItem();
                m_advert.setCondition(condition.getName());
                m_advert.setConditionId(condition.getId());
            }
            // m_intention is not set in this class; it is copied to the advert here along with the
            // other fields.
            m_advert.setIntention(m_intention);
            Intent intent = new Intent(this, PostAdvertSellerDetailsScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            intent.putExtras(bundle);
            // Moves to the seller details step. The advert edited there returns through
            // onActivityResult with this request code.
            startActivityForResult(intent, POST_ADVERT_REQUEST_CODE);
        } else {
            // Nothing is sent on failure; the form only scrolls to the highest failing field.
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * Method to scroll to position of field that has an error
     *
     * @param errorCode The error code
     */
    private final void scrollToTopError(final int errorCode) {
        // Posted to run after the current click is handled, so the scroll happens after the error
        // states have been applied. Focus is cleared first so that requestFocus moves it to the
        // failing field. A code outside 1 to 5, such as 0, does nothing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                switch (errorCode) {
                    case 1:
                        // scrollTo uses the field's top offset within its parent as the scroll
                        // position.
                        int top1 = findViewById(R.id.pags_spSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, top1);
                        m_spSubCategory.requestFocus();
                        break;
                    case 2:
                        int top2 = findViewById(R.id.pags_spSubSubCategory).getTop();
                        m_svFormContainer.scrollTo(0, top2);
                        m_spSubSubCategory.requestFocus();
                        break;
                    case 3:
                        int top3 = findViewById(R.id.pags_etSelling).getTop();
                        m_svFormContainer.scrollTo(0, top3);
                        m_etSelling.requestFocus();
                        break;
                    case 4:
                        int top4 = findViewById(R.id.pags_etDescription).getTop();
                        m_svFormContainer.scrollTo(0, top4);
                        m_etDescription.requestFocus();
                        break;
                    case 5:
                        int top5 = findViewById(R.id.pags_etPrice).getTop();
                        m_svFormContainer.scrollTo(0, top5);
                        m_etPrice.requestFocus();
                        break;
                }
            }
        });
    }

    /**
     * Takes the updated advert back from the seller details screen
     *
     * @param requestCode requestCode
     * @param resultCode  result code
     * @param data        Object returned from activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code replaces m_advert, so edits made on the seller
        // details screen survive when the user comes back here.
        if (resultCode == RESULT_OK) {
            if (requestCode == POST_ADVERT_REQUEST_CODE) {
                m_advert = (Advert) data.getExtras().getSerializable("advert");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with the current advert, so the caller receives the
        // changes made on this screen even without saving.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("advert", m_advert);
        setResult(RESULT_OK, resultIntent);

        finish();
    }
}
