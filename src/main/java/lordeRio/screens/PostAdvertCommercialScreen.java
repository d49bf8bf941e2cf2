/*
 * Activity form that edits an Advert received as the "advert" extra and passes it on to the seller
 * details screen. Startup is a chain. onCreate calls getMakes, whose response fills the make
 * spinner and starts initializeCategories. That response fills the sub-category spinner and calls
 * initView, which copies the advert into the widgets and attaches the shared text watcher. Picking
 * a sub-category calls changeSubCategory, which loads a third category level. Listeners and the
 * watcher write each change straight into m_advert. Save runs validateAdvert, which either scrolls
 * to the topmost invalid field or starts the next screen for a result.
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
import android.widget.AdapterView.OnItemSelectedListener;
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
import retrofit2.Callback;
import retrofit2.Response;

public class PostAdvertCommercialScreen extends BasePostAdvertScreen
{

    private EditText m_etMileage;
    private EditText m_etHoursUsage;
    private EditText m_etYear;

    private TextView m_tvMileage;
    private TextView m_tvHoursUsage;
    private TextView m_tvYear;


    /**
     * Save control: a click runs validateAdvert; touches on it also go to the base screen's touch
     * listener registered in onCreate.
     */
    protected TextView m_tvAdvertSave;

    /**
     * Make spinner, filled by getMakes with KeyValue rows whose id is the make id, after two
     * placeholder rows.
     */
    private Spinner m_spMake;

    private TextView m_tvMake;

    /**
     * Request code for the seller details screen; onActivityResult only takes a returned advert
     * when this code comes back with RESULT_OK.
     */
    private int POST_ADVERT_REQUEST_CODE = 1;
    /**
     * One watcher is shared by all six text fields. afterTextChanged tells them apart by comparing
     * the Editable it receives, by reference, with each field's own Editable, and writes the new
     * text into the matching advert property at once.
     */
    TextWatcher formTextWatch = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            //--Set text values to advert on change
            if (editable == m_etSelling.getEditableText())
            {
                // Title and description are stored as typed here; apostrophes are only removed
                // later, when validateAdvert copies the form on a valid save.
                m_advert.setTitle(m_etSelling.getText().toString());
            } else if (editable == m_etDescription.getEditableText())
            {
                m_advert.setDescription(m_etDescription.getText().toString());
            } else if (editable == m_etPrice.getEditableText() && editable.toString().matches(".*[0-9].*"))
            {
                // Only reached when the text holds at least one digit, so an empty field or a lone
                // "." never reaches parseFloat; "12.5" becomes 12.5f. When the branch is skipped
                // the advert keeps its previous price.
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            } else if (editable == m_etMileage.getEditableText())
            {
                // Mileage and year are kept as text with no parsing, so any content, including an
                // empty string, is stored exactly as typed.
                m_advert.setMileage(m_etMileage.getText().toString());
            } else if (editable == m_etHoursUsage.getEditableText() && editable.length() > 0)
            {
                // Hours are parsed only when the field is non-empty, so clearing it leaves the
                // last stored hours on the advert rather than parsing an empty string.
                m_advert.setHours(Integer.valueOf(m_etHoursUsage.getText().toString()));
            } else if (editable == m_etYear.getEditableText())
            {
                m_advert.setYear(m_etYear.getText().toString());
            }
        }
    };

    /**
     * Listener for the third-level category spinner. ArrayAdapter reports an item's position as
     * its id, so id > 0 skips the "Select" row at position 0 and leaves the advert untouched.
     */
    protected OnItemSelectedListener m_spSubSubCategoryListener = new OnItemSelectedListener()
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {

            if (id > 0)
            {
                // The selected KeyValue is read so both its display name and its id are stored on
                // the advert.
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();
                m_advert.setSubSubCategory(keyValue.getName());
                m_advert.setSubSubCategoryId(keyValue.getId());
                // While restoring a saved advert (m_fromAd true) the model variant is kept; a
                // choice made by the user clears any model variant already on the advert.
                if (!m_fromAd)
                {
                    m_advert.setModelVariant(null);
                    m_advert.setModelVariantId(null);
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The seller details screen returns its version of the advert. Replacing m_advert here
        // means a later back press or save passes those edits on.
        if (resultCode == Activity.RESULT_OK && requestCode == POST_ADVERT_REQUEST_CODE)
        {
            m_advert = (Advert) data.getExtras().getSerializable("advert");
        }
    }

    /**
     * Back always reports RESULT_OK with the current advert in the "advert" extra, so the caller
     * receives the edits made on this screen; finish() closes it without the default back
     * handling.
     */
    @Override
    public void onBackPressed()
    {
        Intent result = new Intent();
        result.putExtra("advert", m_advert);
        setResult(Activity.RESULT_OK, result);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeToolBar and every findViewById call below, which
        // look up views in it.
        setContentView(R.layout.activity_post_advert_commecial_screen);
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

        m_etSelling = (EditText) findViewById(R.id.pags_etSelling);
        m_tvCondition = (TextView) findViewById(R.id.pags_tvCondition);
        m_tvIntention = (TextView) findViewById(R.id.pags_tvIntention);

        m_spMake = (Spinner) findViewById(R.id.pags_spMake);
        m_tvMake = (TextView) findViewById(R.id.pags_tvMake);

        m_tvMileage = (TextView) findViewById(R.id.pags_tvMileage);
        m_etMileage = (EditText) findViewById(R.id.pags_etMileage);

        m_tvYear = (TextView) findViewById(R.id.pags_tvYear);
        m_etYear = (EditText) findViewById(R.id.pags_etYear);

        m_etHoursUsage = (EditText) findViewById(R.id.pags_etHoursUsage);
        m_tvHoursUsage = (TextView) findViewById(R.id.pags_tvHoursUsage);

        m_tvAdvertSave = (TextView) findViewById(R.id.pags_tvAdvertSave);

        m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);

        m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);
        // ---------------------------
        // Get the intent
        // ---------------------------
        final Intent intent = getIntent();
        Bundle bundleExtras = intent.getExtras();

        // Without extras there is no advert, so nothing is loaded and the spinners stay empty.
        if (bundleExtras != null)
        {
            m_advert = (Advert) bundleExtras.getSerializable("advert");
            m_baseCategory = getBaseCategory(m_advert.getCategory());

            // Loading starts with the makes for the advert's category. The categories request is
            // chained from that response, while initializeScreen runs now, before either answer
            // arrives.
            getMakes(m_advert.getCategoryId());

            initializeScreen();
        }
    }


    /**
     * Fetches the child categories of m_advert's category and fills the sub-category spinner. It
     * is only started from the getMakes response. Its response dismisses the shared progress
     * dialog that getMakes showed and left open.
     */
    private void initializeCategories()
    {
        IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
        Call<ArrayList<Category>> categories = categoryService.getCategories(m_advert.getCategoryId());

        categories.enqueue(new Callback<ArrayList<Category>>()
        {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response)
            {

                if (m_progDialog != null)
                {
                    m_progDialog.dismiss();
                }

                // ---------------------------
                // Get the response
                // ---------------------------
                try
                {
                    if (response.isSuccessful())
                    {
                        m_categoryList = response.body();

                        // A null body throws on size() and is caught below, ending in the generic
                        // error instead of a crash.
                        if (m_categoryList.size() > 0)
                        {
                            // ---------------------------
                            // Category hierarchy
                            // ---------------------------
                            List<KeyValue> categoryItemList = new ArrayList<>();
                            // Position 0 is a "Select" placeholder with an empty id, which the
                            // listener's id > 0 test ignores and validateAdvert rejects; real
                            // sub-categories start at position 1.
                            categoryItemList.add(new KeyValue("", "Select"));
                            for (Category category : m_categoryList)
                            {
                                String key = category.getCategoryId();
                                String value = category.getName();

                                categoryItemList.add(new KeyValue(key, value));
                            }

                            categorySpinnerAdapter = new ArrayAdapter<>(PostAdvertCommercialScreen.this,
                                    android.R.layout.simple_spinner_item, categoryItemList);
                            categorySpinnerAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            m_spSubCategory.setAdapter(categorySpinnerAdapter);

                            // initView runs only after this adapter exists, so it can select the
                            // saved sub-category by name. When the category has no children, this
                            // call is not made.
                            initView(m_advert);
                        } else
                        {
                            // No children: both category spinners and the sub-category label are
                            // hidden. The sub-category spinner then has no adapter, so
                            // validateAdvert finds no selection to check.
                            m_spSubSubCategory.setVisibility(View.GONE);
                            m_spSubCategory.setVisibility(View.GONE);
                            m_tvSubCategory.setVisibility(View.GONE);
                        }

                        // Listeners are attached after the adapter is set, in both branches, so
                        // later selections drive changeSubCategory and the advert's category
                        // fields.
                        m_spSubCategory.setOnItemSelectedListener(m_spSubCategoryListener);
                        m_spSubSubCategory.setOnItemSelectedListener(m_spSubSubCategoryListener);
                    } else
                    {
                        showGenericError();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t)
            {
                if (m_progDialog != null)
                {
                    m_progDialog.dismiss();
                }

                // Connection refused and unresolved host are reported as a connection problem;
                // every other failure gets the generic error.
                if (t instanceof ConnectException || t instanceof UnknownHostException)
                {
                    showConnectionError(true, null);
                } else
                {
                    showGenericError();
                }
            }
        });
    }

    @Override
    public void initializeScreen()
    {
        super.initializeScreen();
    }

    private void initializeToolBar()
    {
        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);

        // ----------------------------------------------------------------------------
        // Keep the toolbar fixed while the page scrolls
        // ----------------------------------------------------------------------------
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar
                .getLayoutParams();
        params.setScrollFlags(0);

        // ----------------------------------------------------------------------------
        // Setup back arrow
        // ----------------------------------------------------------------------------
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar was just called with the toolbar from the layout, so a null action
        // bar stops the screen here before any title or back arrow is set.
        if (actionBar == null)
        {
            throw new IllegalStateException(
                    "supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_heading_commercial));

    }

    /**
     * Copies the advert into the widgets and only then attaches formTextWatch, so the setText
     * calls here do not feed back into m_advert through the watcher.
     */
    @Override
    public void initView(Advert advert)
    {

        // ---------------------------
        // Set the data views
        // ---------------------------
        if (advert.getIntention() != null
                && !advert.getIntention().isEmpty())
        {
            selectSpinnerItemBySpinnerKeyValue(m_spIntention,
                    advert.getIntention());
        }

        if (advert.getMake() != null
                && !advert.getMake().isEmpty())
        {
            // The make is matched by its id among the KeyValue rows. The make adapter is set in
            // the same getMakes callback that enqueued the categories request, so it is normally
            // already in place when this runs.
            selectSpinnerItemBySpinnerKeyValue(m_spMake,
                    advert.getMakeId());
        }

        if (advert.getSubCategory() != null
                && !advert.getSubCategory().isEmpty())
        {

            // m_fromAd tells the spinner listeners that the coming selections are restorations, so
            // they keep the advert's lower category and model variant instead of clearing them.
            // The next changeSubCategory or getMakes response that reaches its restore step sets
            // it back to false.
            m_fromAd = true;
            m_spSubCategory.setSelection(getIndex(m_spSubCategory,
                    advert.getSubCategory()));
            m_spSubCategory.setVisibility(View.VISIBLE);
        }

        if (advert.getCondition() != null
                && !advert.getCondition().isEmpty())
        {
            m_spCondition.setSelection(getIndex(m_spCondition,
                    advert.getCondition()));
        }

        if (m_advert.getMileage() != null)
        {
            m_etMileage.setText(m_advert.getMileage());
        }

        // Zero hours count as unset, so an advert with 0 hours shows an empty field.
        if (m_advert.getHours() > 0)
        {
            m_etHoursUsage.setText(String.valueOf(m_advert.getHours()));
        }

        if (m_advert.getYear() != null)
        {
            m_etYear.setText(m_advert.getYear());
        }

        if (m_advert.getPrice() != null)
        {
            // getPrice is compared with null, so it is a boxed Float; a stored 12 is shown as
            // "12.0".
            m_etPrice.setText(m_advert.getPrice().toString());
        }

        if (advert.getCondition() != null
                && !advert.getCondition().isEmpty())
        {
            m_spCondition.setSelection(getIndex(m_spCondition,
                    advert.getCondition()));
        }

        if (advert.getIntention() != null
                && !advert.getIntention().isEmpty())
        {
            selectSpinnerItemBySpinnerKeyValue(m_spIntention,
                    advert.getIntention());
        }

        super.initView(advert);
        // Every text field gets the same watcher instance, which works out by Editable identity
        // which field changed.
        m_etSelling.addTextChangedListener(formTextWatch);
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPrice.addTextChangedListener(formTextWatch);
        m_etMileage.addTextChangedListener(formTextWatch);
        m_etHoursUsage.addTextChangedListener(formTextWatch);
        m_etYear.addTextChangedListener(formTextWatch);
    }

    /**
     * Checks the fields top to bottom and marks each invalid one with an error. It records in
     * m_topRequired the smallest error code seen: 1 sub-category, 2 sub-sub-category, 3 title, 4
     * description, 5 price, 8 mileage. These codes are the cases of scrollToTopError.
     */
    private void validateAdvert(Boolean save)
    {
        postSuccess = true;
        Boolean valid = true;
        // Zero means no error yet. Each check below replaces it only when it is zero or larger.
        // For example, an empty title sets 3 and a later empty mileage leaves it at 3.
        m_topRequired = 0;
        //------------------------------
        //Category
        //------------------------------
        KeyValue subCategoryKeyValue = (KeyValue) m_spSubCategory
                .getSelectedItem();

        // The "Select" placeholder is the only invalid sub-category. The error text is written
        // into the spinner's selected view because a Spinner has no setError of its own. A
        // category without sub-categories hides the spinner with no adapter, so nothing is selected.
        if (subCategoryKeyValue != null && subCategoryKeyValue.getName().equals("Select"))
        {
            TextView errorText = (TextView) m_spSubCategory.getSelectedView();
            errorText.setError(getString(R.string.err_required_field));
            errorText.setTextColor(Color.RED);
            errorText.setText(getString(R.string.err_required_field));
            valid = false;

            if (m_topRequired == 0 || m_topRequired > 1)
            {
                m_topRequired = 1;
            }
        }

        //------------------------------
        //Sub-Category
        //------------------------------
        if (m_spSubSubCategory.getVisibility() == View.VISIBLE)
        {

            KeyValue spSubSubCategoryKeyValue = (KeyValue) m_spSubSubCategory
                    .getSelectedItem();

            // A visible sub-sub spinner with no selected item at all also counts as missing, not
            // only the "Select" row.
            if (spSubSubCategoryKeyValue == null
                    || (spSubSubCategoryKeyValue != null && spSubSubCategoryKeyValue
                    .getName().equals("Select")))
            {
                // Without an adapter there is no selected row to mark.
                TextView errorText = (TextView) m_spSubSubCategory
                        .getSelectedView();
                if (errorText != null)
                {
                    errorText.setError(getString(R.string.err_required_field));
                    errorText.setTextColor(Color.RED);
                    errorText.setText(getString(R.string.err_required_field));
                }
                valid = false;

                if (m_topRequired == 0 || m_topRequired > 2)
                {
                    m_topRequired = 2;
                }
            }
        }

        //------------------------------
        //First line
        //------------------------------
        // ] Must not be blank
        if (m_etSelling.getText().toString().isEmpty())
        {
            m_etSelling.setError(getString(R.string.err_required_field));
            valid = false;

            if (m_topRequired == 0 || m_topRequired > 3)
            {
                m_topRequired = 3;
            }

        } else if (!charCount(m_etSelling, 5, 100))
        { // ]---Check
            // validation
            m_etSelling.setError(getString(R.string.err_selling_char_len));
            // Reached when charCount rejects a non-empty title with 5 and 100 passed as its
            // bounds. The field shows the length message rather than the required-field one.
            valid = false;

            if (m_topRequired == 0 || m_topRequired > 3)
            {
                m_topRequired = 3;
            }

        } else
        {
            // Clearing the error on success removes a mark left by an earlier failed save.
            m_etSelling.setError(null);
        }

        //------------------------------
        //2nd Line
        //------------------------------
        if (m_etDescription.getText().toString().isEmpty())
        {
            m_etDescription.setError(getString(R.string.err_required_field));
            valid = false;

            if (m_topRequired == 0 || m_topRequired > 4)
            {
                m_topRequired = 4;
            }

        } else if (!charCount(m_etDescription, 30, 6000))
        {
            // Same as the title, with 30 and 6000 passed to charCount as the description's bounds.
            m_etDescription.setError(getString(R.string.err_description_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4)
            {
                m_topRequired = 4;
            }

        } else
        {
            m_etDescription.setError(null);
        }

        //------------------------------
        //3rd Line
        //------------------------------
        // + Price
        if (m_etPrice.getVisibility() == View.VISIBLE)
        {
            // A price without a digit, such as a lone decimal point, is no price.
            if (!m_etPrice.getText().toString().matches(".*[0-9].*"))
            {
                // Price is only checked while its field is visible. Here "" or "." fails, while
                // "250" goes on to the upper-limit check.
                m_etPrice.setError(getString(R.string.err_required_field));
                valid = false;

                if (m_topRequired == 0 || m_topRequired > 5)
                {
                    m_topRequired = 5;
                }

            } else if (Float.parseFloat(m_etPrice.getText().toString()) > 1000000000)
            {
                // Only values strictly above 1,000,000,000 are rejected, so exactly 1,000,000,000
                // passes.
                m_etPrice.setError(getString(R.string.err_price_val));
                valid = false;

                if (m_topRequired == 0 || m_topRequired > 5)
                {
                    m_topRequired = 5;
                }

            } else
            {
                m_etPrice.setError(null);
            }
        }

        if (m_etDescription.getText().toString().isEmpty())
        {
            m_etDescription.setError(getString(R.string.err_required_field));
            valid = false;

            if (m_topRequired == 0 || m_topRequired > 4)
            {
                m_topRequired = 4;
            }
        }

        //------------------------------
        //Mileage
        //-----------------------------
        if (m_etMileage.getText().toString().isEmpty())
        {
            // Mileage has only a required check. Hours and year are not validated, so no error
            // code exists for them.
            m_etMileage.setError(getString(R.string.err_required_field));
            valid = false;

            if (m_topRequired == 0 || m_topRequired > 8)
            {
                m_topRequired = 8;
            }
        }

        // ] --------------------------
        // ] Copy the form into the advert and go to seller details
        // ] --------------------------
        if (valid)
        {
            // Apostrophes are stripped before saving, so "It's new" is stored as "Its new"; this
            // overwrites the unstripped text the watcher stored.
            m_advert.setTitle(m_etSelling.getText().toString().replaceAll("'", ""));
            m_advert.setDescription(m_etDescription.getText().toString()
                    .replaceAll("'", ""));
            m_advert.setMileage(m_etMileage.getText().toString());
            // An empty hours field leaves the advert's previous hours in place.
            if (!m_etHoursUsage.getText().toString().isEmpty())
            {
                m_advert.setHours(Integer.valueOf(m_etHoursUsage.getText().toString()));
            }
            m_advert.setYear(m_etYear.getText().toString());

            // Only the sub-category id is written here; its name was already set by the spinner
            // listener.
            KeyValue subCategory = (KeyValue) m_spSubCategory.getSelectedItem();
            if (subCategory != null)
            {
                m_advert.setSubCategoryId(subCategory.getId());
            }

            if (m_spSubSubCategory.getVisibility() == View.VISIBLE)
            {
                KeyValue subSubCategory = (KeyValue) m_spSubSubCategory.getSelectedItem();
                // Validation has already required a non-null, non-placeholder selection while this
                // spinner is visible.
                if (!subSubCategory.getName().equals("Select"))
                {
                    m_advert.setSubSubCategoryId(subSubCategory.getId());
                }
            }

            // An empty id means "Select" or "Not Applicable" was chosen. In that case, or with no
            // makes loaded, the make already on the advert is kept rather than cleared.
            KeyValue make = (KeyValue) m_spMake.getSelectedItem();
            if (make != null && !make.getId().equals(""))
            {
                m_advert.setMake(make.getName());
                m_advert.setMakeId(make.getId());
            }

            if (m_etPrice.getVisibility() == View.VISIBLE)
            {
                // Validation already ran parseFloat on this same text without failing whenever the
                // price field is visible.
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            }


            if (m_spCondition.getVisibility() == View.VISIBLE)
            {
                KeyValue condition = (KeyValue) m_spCondition.getSelectedItem();
                m_advert.setCondition(condition.getName());
                m_advert.setConditionId(condition.getId());
            }

            m_advert.setIntention(m_intention);

            Intent i = new Intent(PostAdvertCommercialScreen.this,
                    PostAdvertSellerDetailsScreen.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", m_advert);
            i.putExtras(bundle);

            // The seller details screen sends its advert back through onActivityResult under this
            // request code.
            startActivityForResult(i, POST_ADVERT_REQUEST_CODE);

        } else
        {
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * Posting to a Handler defers the scroll until the current click has been handled on the main
     * thread. Focus is cleared first so the later requestFocus lands on the failing field. Codes
     * without a case do nothing.
     */
    private final void scrollToTopError(final int errorCode)
    {

        Handler h = new Handler();
        h.post(new Runnable()
        {

            @Override
            public void run()
            {

                int top = 0;

                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                switch (errorCode)
                {
                    case 1:
                        // Category
                        top = findViewById(R.id.pags_spSubCategory).getTop();

                        PostAdvertCommercialScreen.this.m_svFormContainer
                                .scrollTo(0, top);
                        PostAdvertCommercialScreen.this.m_spSubCategory
                                .requestFocus();
                        break;

                    case 2:
                        // Sub-Category
                        top = findViewById(R.id.pags_spSubSubCategory).getTop();

                        PostAdvertCommercialScreen.this.m_svFormContainer
                                .scrollTo(0, top);
                        PostAdvertCommercialScreen.this.m_spSubSubCategory
                                .requestFocus();
                        break;

                    case 3:
                        // Selling
                        top = findViewById(R.id.pags_etSelling).getTop();

                        PostAdvertCommercialScreen.this.m_svFormContainer
                                .scrollTo(0, top);
                        PostAdvertCommercialScreen.this.m_etSelling
                                .requestFocus();
                        break;

                    case 4:
                        // Description
                        top = findViewById(R.id.pags_etDescription).getTop();

                        PostAdvertCommercialScreen.this.m_svFormContainer
                                .scrollTo(0, top);
                        PostAdvertCommercialScreen.this.m_etDescription
                                .requestFocus();
                        break;

                    case 5:
                        // Price
                        top = findViewById(R.id.pags_etPrice).getTop();

                        PostAdvertCommercialScreen.this.m_svFormContainer
                                .scrollTo(0, top);
                        PostAdvertCommercialScreen.this.m_etPrice
                                .requestFocus();
                        break;

                    case 8:
                        // Mileage
                        top = findViewById(R.id.pags_etMileage).getTop();

                        PostAdvertCommercialScreen.this.m_svFormContainer
                                .scrollTo(0, top);
                        PostAdvertCommercialScreen.this.m_etMileage
                                .requestFocus();
                        break;

                }
            }
        });
    }

    private android.view.View.OnClickListener m_saveButtonOnClickListener = new android.view.View.OnClickListener()
    {

        @Override
        public void onClick(View arg0)
        {

            // The click only starts validation; saving and navigation happen inside validateAdvert
            // when every check passes.
            validateAdvert(true);
        }
    };

    /**
     * Same id > 0 rule as the sub-sub listener. A user's choice clears the stored
     * sub-sub-category, then changeSubCategory loads the children of the chosen id.
     */
    private OnItemSelectedListener m_spSubCategoryListener = new OnItemSelectedListener()
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id)
        {
            if (id > 0)
            {
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();
                m_advert.setSubCategory(keyValue.getName());
                m_advert.setSubCategoryId(keyValue.getId());

                if (!m_fromAd)
                {
                    m_advert.setSubSubCategory(null);
                    m_advert.setSubSubCategoryId(null);
                }

                changeSubCategory(keyValue.getId());
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };

    /**
     * Rebuilds the sub-sub-category spinner for catId. The id from getGeneralCategoryId(false)
     * empties and hides that level. An empty id, from the "Select" row, only empties it and leaves
     * its visibility as it was. Any other id fetches children over the network behind a
     * non-cancelable progress dialog.
     */
    @Override
    public void changeSubCategory(String catId)
    {

        String uncatId = getGeneralCategoryId(false);
        if (uncatId.equals(catId))
        {
            m_spSubSubCategory.setAdapter(null);
            m_spSubSubCategory.setVisibility(View.GONE);
        } else if (catId.isEmpty())
        {
            m_spSubSubCategory.setAdapter(null);
        } else
        {
            // m_progDialog is replaced, so the shared field refers to the dialog shown most
            // recently by any loader.
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();
            IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
            Call<ArrayList<Category>> categories = categoryService.getCategories(catId);

            categories.enqueue(new Callback<ArrayList<Category>>()
            {
                @Override
                public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response)
                {

                    if (m_progDialog != null)
                    {
                        m_progDialog.dismiss();
                    }

                    // ---------------------------
                    // Get the response
                    // ---------------------------
                    try
                    {
                        if (response.isSuccessful())
                        {
                            // m_categoryList now holds the third-level list, replacing the
                            // sub-categories stored by initializeCategories.
                            m_categoryList = response.body();

                            // Category hierarchy
                            List<KeyValue> categoryItemList = new ArrayList<>();
                            // Rows 0 and 1 are fixed: "Select" with an empty id and "Choose for
                            // me" carrying the general id. Fetched children therefore start at
                            // position 2.
                            categoryItemList.add(new KeyValue("", "Select"));
                            categoryItemList.add(new KeyValue(uncatId, "Choose for me"));

                            // With no children the spinner is hidden, so validateAdvert skips this
                            // level and the two fixed rows are never offered.
                            if (m_categoryList.size() > 0)
                            {
                                // Category hierarchy
                                m_spSubSubCategory.setVisibility(View.VISIBLE);
                                for (Category category : m_categoryList)
                                {
                                    String key = category.getCategoryId();
                                    String value = category.getName();

                                    categoryItemList.add(new KeyValue(key, value));
                                }

                                ArrayAdapter<KeyValue> categorySpinnerAdapter = new ArrayAdapter<KeyValue>(
                                        PostAdvertCommercialScreen.this,
                                        android.R.layout.simple_spinner_item,
                                        categoryItemList);
                                categorySpinnerAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                m_spSubSubCategory
                                        .setAdapter(categorySpinnerAdapter);
                                m_spSubSubCategory.requestFocus();

                                // When restoring, the saved sub-sub-category is selected by name
                                // and the flag is cleared, so later user choices clear child
                                // fields again.
                                if (m_fromAd)
                                {
                                    if (m_advert.getSubSubCategory() != null
                                            && !m_advert.getSubSubCategory()
                                            .isEmpty())
                                    {

                                        m_spSubSubCategory
                                                .setSelection(getIndex(
                                                        m_spSubSubCategory,
                                                        m_advert.getSubSubCategory()));

                                        m_spSubSubCategory
                                                .setVisibility(View.VISIBLE);
                                    }

                                    m_fromAd = false;
                                }

                            } else
                            {
                                // Only category selection hierarchy
                                m_spSubSubCategory.setVisibility(View.GONE);
                            }

                            // Cleared after every successful response, whether or not children
                            // came back.
                            m_categoryFromAdvert = false;

                        } else
                        {
                            showGenericError();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Category>> call, Throwable t)
                {
                    if (m_progDialog != null)
                    {
                        m_progDialog.dismiss();
                    }

                    if (t instanceof ConnectException || t instanceof UnknownHostException)
                    {
                        showConnectionError(true, null);
                    } else
                    {
                        showGenericError();
                    }
                }
            });


        }
    }

    /**
     * Loads the makes for catId into m_spMake. Its success handler first enqueues
     * initializeCategories, then fills the spinner. It does not dismiss the progress dialog
     * itself; the categories response dismisses the same m_progDialog field. With an empty catId
     * no request runs, so initializeCategories is not reached from here.
     */
    public void getMakes(String catId)
    {

        if (catId.isEmpty())
        {
            m_spSubSubCategory.setAdapter(null);
        } else
        {
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();

            IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
            Call<ArrayList<Make>> makes = categoryService.getMakes(catId);

            makes.enqueue(new Callback<ArrayList<Make>>()
            {
                @Override
                public void onResponse(Call<ArrayList<Make>> call, Response<ArrayList<Make>> response)
                {
                    // Called before the body is read, so the categories load starts even when this
                    // response is unsuccessful or throws.
                    initializeCategories();

                    // ---------------------------
                    // Get the response
                    // ---------------------------
                    try
                    {
                        if (response.isSuccessful())
                        {
                            m_makeList = response.body();

                            // Make list
                            List<KeyValue> makeItemList = new ArrayList<>();
                            // Both placeholders carry an empty id, which validateAdvert treats as
                            // no make chosen; real makes start at position 2.
                            makeItemList.add(new KeyValue("", "Select"));
                            makeItemList.add(new KeyValue("", "Not Applicable"));

                            if (m_makeList.size() > 0)
                            {
                                m_spMake.setVisibility(View.VISIBLE);
                                m_tvMake.setVisibility(View.VISIBLE);
                                for (Make make : m_makeList)
                                {
                                    String key = make.getId();
                                    String value = make.getName();

                                    makeItemList.add(new KeyValue(key, value));
                                }

                                ArrayAdapter<KeyValue> makesSpinnerAdapter = new ArrayAdapter<KeyValue>(
                                        PostAdvertCommercialScreen.this,
                                        android.R.layout.simple_spinner_item,
                                        makeItemList);
                                makesSpinnerAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                m_spMake
                                        .setAdapter(makesSpinnerAdapter);
                                m_spMake.requestFocus();

                                // A saved make is restored here by name, unlike initView, which
                                // matches by make id.
                                if (m_fromAd)
                                {
                                    if (m_advert.getMake() != null
                                            && !m_advert.getMake()
                                            .isEmpty())
                                    {

                                        m_spMake.setSelection(getIndex(
                                                m_spMake, m_advert.getMake()));

                                    }

                                    m_fromAd = false;
                                }

                            } else
                            {
                                // With no makes the spinner is hidden and gets no adapter from
                                // this call, so validateAdvert finds no selection and keeps the
                                // advert's make.
                                m_spMake.setVisibility(View.GONE);
                            }

                        } else
                        {
                            showGenericError();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Make>> call, Throwable t)
                {
                    if (m_progDialog != null)
                    {
                        // On failure the dialog is dismissed here because initializeCategories is
                        // not started on this path.
                        m_progDialog.dismiss();
                    }

                    if (t instanceof ConnectException || t instanceof UnknownHostException)
                    {
                        showConnectionError(true, null);
                    } else
                    {
                        showGenericError();
                    }
                }
            });

        }
    }
}
