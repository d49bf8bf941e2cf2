/*
 * Shows the jobs form for posting an advert: onCreate binds the views, reads the incoming Advert
 * from the "advert" extra, then initializeScreen fills the payment schedule spinner before
 * initView copies the advert into the fields and attaches the text watcher. While the user types,
 * formTextWatch mirrors edits into the shared m_advert. On save, validateAdvert checks the title,
 * schedule and description, then either scrolls to the topmost failing field or passes the advert
 * on to PostAdvertSellerDetailsScreen. The advert that screen returns replaces m_advert, and
 * pressing back hands m_advert to the caller.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.models.KeyValue;

public class PostAdvertJobsScreen extends BasePostAdvertScreen {

    //CONSTANTS int
    private int POST_ADVERT_REQUEST_CODE = 1;

    //SPINNERS
    private Spinner m_spPaymentSchedule;

    //EDITTEXT
    private EditText m_etPaymentMin;
    private EditText m_etPaymentMax;

    //TEXTVIEW
    protected TextView m_tvAdvertSave;

    //FORM ITEMS
    protected ArrayAdapter<KeyValue> scheduleSpinnerAdapter;

    //TEXT WATCH
    TextWatcher formTextWatch = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Finds which field changed by comparing the Editable with each field's own Editable, then
        // copies that field into m_advert.
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable == m_etSelling.getEditableText()) {
                m_advert.setTitle(m_etSelling.getText().toString());
            } else if (editable == m_etDescription.getEditableText()) {
                m_advert.setDescription(m_etDescription.getText().toString());
            } else if (editable == m_etPrice.getEditableText() && editable.length() > 0) {
                m_advert.setPrice(Float.parseFloat(m_etPrice.getText().toString()));
            } else if (editable == m_etPaymentMin.getEditableText() && editable.length() > 0) {
                m_advert.setSalaryMin(Integer.valueOf(m_etPaymentMin.getText().toString()));
            } else if (editable == m_etPaymentMax.getEditableText() && editable.length() > 0) {
                m_advert.setSalaryMax(Integer.valueOf(m_etPaymentMax.getText().toString()));
            }
        }
    };

    //ON BUTTON CLICK SAVE
    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateAdvert(true);
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_post_advert_jobs_screen);

        initializeToolBar();

        // Every view must be bound before initializeScreen runs, because it and initView use these
        // fields at once.
        m_etDescription = (EditText)findViewById(R.id.pags_etDescription);
        m_tvPrice = (TextView)findViewById(R.id.pags_tvPrice);
        m_etPrice = (EditText)findViewById(R.id.pags_etPrice);
        m_svFormContainer = (ScrollView)findViewById(R.id.pags_svFomContainer);
        m_coordinatorLayout = (CoordinatorLayout)findViewById(R.id.pags_clCoordinatorLayout);
        m_spSubCategory = (Spinner)findViewById(R.id.pags_spSubCategory);
        m_spSubSubCategory = (Spinner)findViewById(R.id.pags_spSubSubCategory);
        m_tvSubCategory = (TextView)findViewById(R.id.pags_tvSubCategory);
        m_tvSubSubCategory = (TextView)findViewById(R.id.pags_tvSubSubCategory);
        m_etSelling = (EditText)findViewById(R.id.pags_etSelling);
        m_tvCondition = (TextView)findViewById(R.id.pags_tvCondition);

        m_tvAdvertSave = (TextView)findViewById(R.id.pags_tvAdvertSave);
        m_spPaymentSchedule = (Spinner)findViewById(R.id.pags_spPaymentSchedule);
        m_etPaymentMax = (EditText)findViewById(R.id.pags_etPaymentMax);
        m_etPaymentMin = (EditText)findViewById(R.id.pags_etPaymentMin);

        m_tvAdvertSave.setOnClickListener(m_saveButtonOnClickListener);
        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);

        //get bundles and intents
        Intent intent = getIntent();
        Bundle bundleExtras = intent.getExtras();
        if (bundleExtras != null) {
            // The caller passes the advert under the "advert" key, and its category decides the
            // base category used by the base screen.
            m_advert = (Advert) bundleExtras.getSerializable("advert");
            m_baseCategory = getBaseCategory(m_advert.getCategory());
        }

        initializeScreen();
    }

    @Override
    public void initializeScreen() {
        //LOADS PAYMENT SCHEDULE ITEMS
        List<KeyValue> paymentScheduleItemList = new ArrayList<>();
        // The first entry is the placeholder "Select", which validateAdvert treats as "nothing
        // chosen"; the id strings are later parsed into the advert's payment schedule id.
        paymentScheduleItemList.add(new KeyValue("0", "Select"));
        paymentScheduleItemList.add(new KeyValue("5", "Per Day"));
        paymentScheduleItemList.add(new KeyValue("4", "Per Hour"));
        paymentScheduleItemList.add(new KeyValue("2", "Per Month"));
        paymentScheduleItemList.add(new KeyValue("3", "Per Week"));
        paymentScheduleItemList.add(new KeyValue("1", "Per Year"));

        scheduleSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, paymentScheduleItemList);
        scheduleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is set before initView runs, since initView picks a spinner position by
        // schedule name.
        m_spPaymentSchedule.setAdapter(scheduleSpinnerAdapter);

        super.initializeScreen(); //SUPER

        initView(m_advert);
    }

    private void initializeToolBar() {
        //TOOLBAR
        m_toolbar = (Toolbar) findViewById(R.id.pags_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)m_toolbar.getLayoutParams();
        // Zero scroll flags keep the toolbar fixed instead of letting it scroll away with the
        // form.
        params.setScrollFlags(0);



        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(getText(R.string.toolbar_heading_jobs));
        }
    }

    @Override
    public void initView(Advert advert){
        //EDIT ADVERT
        if (advert.getPaymentSchedule() != null && !advert.getPaymentSchedule().isEmpty()) {
            // Restores a saved schedule when an existing advert is edited, using the position
            // getIndex finds for the schedule name.
            m_spPaymentSchedule.setSelection(getIndex(m_spPaymentSchedule, advert.getPaymentSchedule()));
        }

        m_advert.setTitle(advert.getTitle());
        m_advert.setDescription(advert.getDescription());

        // Zero or less means no salary was set, so the field is left empty to show its hint.
        if (advert.getSalaryMin() > 0) {
            m_etPaymentMin.setText(String.valueOf(advert.getSalaryMin()));
        }
        if (advert.getSalaryMax() > 0) {
            m_etPaymentMax.setText(String.valueOf(advert.getSalaryMax()));
        }

        super.initView(advert);

        //WATCHES
        m_etSelling.addTextChangedListener(formTextWatch);
        m_etDescription.addTextChangedListener(formTextWatch);
        m_etPaymentMin.addTextChangedListener(formTextWatch);
        m_etPaymentMax.addTextChangedListener(formTextWatch);
    }

    private void validateAdvert(Boolean save) {
        // m_topRequired ends up holding the code of the failing field highest on the form: 1
        // title, 4 schedule, 5 description, each matching a case in scrollToTopError.
        postSuccess = true; //reset
        Boolean valid = true;

        //SELLING
        m_topRequired = 0;

        if (m_etSelling.getText().toString().isEmpty()) {
            m_etSelling.setError(getString(R.string.err_required_field));
            valid = false;
            // A code is only written when none is set yet or the current one is larger, so the
            // smallest code wins; if the schedule (4) and the description (5) both fail, 4 stays
            // and the form scrolls to the schedule.
            if (m_topRequired == 0 || m_topRequired > 1) m_topRequired = 1;
        } else if(!charCount(m_etSelling, 5, 100)) {
            m_etSelling.setError(getString(R.string.err_selling_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 1) m_topRequired = 1;
        } else {
            m_etSelling.setError(null);
        }

        //PAYMENT SCHEDULE
        KeyValue paymentScheduleKeyValue = ((KeyValue) m_spPaymentSchedule.getSelectedItem());
        if (paymentScheduleKeyValue.getName().equals("Select")) {
            // The spinner has no error field of its own, so the error is shown on the TextView it
            // is currently displaying, replacing its label with the required-field message in red.
            TextView errorText = (TextView)m_spPaymentSchedule.getSelectedView();
            errorText.setError(getString(R.string.err_required_field));
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 4) m_topRequired = 4;
        }

        //DESCRIPTION
        if (m_etDescription.getText().toString().isEmpty()) {
            m_etDescription.setError(getString(R.string.err_required_field));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 5) m_topRequired = 5;
        } else if (!charCount(m_etDescription, 30, 6000)) {
            m_etDescription.setError(getString(R.string.err_description_char_len));
            valid = false;
            if (m_topRequired == 0 || m_topRequired > 5) m_topRequired = 5;
        } else {
            m_etDescription.setError(null);
        }

        if (valid) {
            //SAVE TO ADVERT OBJECT

            m_advert.setTitle(m_etSelling.getText().toString().replaceAll("'", "")); //cannot have a single quote '
            m_advert.setDescription(m_etDescription.getText().toString().replaceAll("'", ""));

            //PAYMENT SCHEDULE
            KeyValue paymentSchedule = (KeyValue) m_spPaymentSchedule.getSelectedItem();
            if (!paymentSchedule.getName().equals("Select")) {
                m_advert.setPaymentScheduleId(Integer.valueOf(paymentSchedule.getId()));
                m_advert.setPaymentSchedule(paymentSchedule.getName());
            }
            if (!m_etPaymentMin.getText().toString().isEmpty()) {
                m_advert.setSalaryMin(Integer.valueOf(m_etPaymentMin.getText().toString()));
            }
            if (!m_etPaymentMax.getText().toString().isEmpty()) {
                m_advert.setSalaryMax(Integer.valueOf(m_etPaymentMax.getText().toString()));
            }

            //STARTS NEW ACTIVITY
           Intent i = new Intent(this, PostAdvertSellerDetailsScreen.class);
           Bundle bundle = new Bundle();
           bundle.putSerializable("advert", m_advert);
           i.putExtras(bundle);
           startActivityForResult(i, POST_ADVERT_REQUEST_CODE);

        } else {
            scrollToTopError(m_topRequired);
        }
    }

    /**
     * The scroll is posted to the main thread's queue so it runs after the current click has
     * finished, with focus cleared first so requesting it on the target field moves to that field.
     */
    private final void scrollToTopError(final int errorCode) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();

                switch (errorCode) {
                    case 1:
                        // Each case scrolls the form to the top edge of the failing field and
                        // focuses it; a code with no case does nothing.
                        int sellingTop = findViewById(R.id.pags_etSelling).getTop();
                        m_svFormContainer.scrollTo(0, sellingTop);
                        m_etSelling.requestFocus();
                        break;
                    case 2:
                        int paymentMinTop = findViewById(R.id.pags_etPaymentMin).getTop();
                        m_svFormContainer.scrollTo(0, paymentMinTop);
                        m_etPaymentMin.requestFocus();
                        break;
                    case 3:
                        int paymentMaxTop = findViewById(R.id.pags_etPaymentMax).getTop();
                        m_svFormContainer.scrollTo(0, paymentMaxTop);
                        m_etPaymentMax.requestFocus();
                        break;
                    case 4:
                        int paymentScheduleTop = findViewById(R.id.pags_spPaymentSchedule).getTop();
                        m_svFormContainer.scrollTo(0, paymentScheduleTop);
                        m_spPaymentSchedule.requestFocus();
                        break;
                    case 5:
                        int descriptionTop = findViewById(R.id.pags_etDescription).getTop();
                        m_svFormContainer.scrollTo(0, descriptionTop);
                        m_etDescription.requestFocus();
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == POST_ADVERT_REQUEST_CODE) {
            // Takes back the advert as the seller details screen left it, so a later save starts
            // from those values.
            m_advert = (Advert) data.getExtras().getSerializable("advert");
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns the current advert with RESULT_OK, so the previous screen gets the
        // values edited here even when the form was not saved.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("advert", m_advert);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

}
