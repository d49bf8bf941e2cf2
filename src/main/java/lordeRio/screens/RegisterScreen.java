/*
 * Collects sign-up details, checks them on the device, and posts them as a UserCriteria through
 * the Retrofit IRetrofitUsers.addUser call. A spinner chooses Private (position 0) or Trade
 * (position 1): its listener drives toggleTraderForm, which shows the four trader inputs and their
 * labels only for Trade, and save checks those inputs only when position 1 is selected. The save
 * button calls save, which shows a non-cancelable progress dialog, validates every field, and then
 * either dismisses the dialog or hands the filled criteria to register. register's asynchronous
 * callback reports the outcome with toasts or error helpers and, on a "success" status, opens
 * LoginScreen and finishes this screen.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.UnknownHostException;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.criteria.UserCriteria;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.StringIdResult;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The Activity used for creating a new Account
 */
public class RegisterScreen extends BaseScreen {
    private EditText m_etBusinessName;
    private EditText m_etContactPerson;
    private EditText m_etMobileNumber;
    private EditText m_etLandLineNumber;
    private EditText m_etPassword;
    private Spinner m_spTradeState;
    private EditText m_etEmail;
    private CheckBox m_cbMarketing;
    private ImageButton m_btnSave;
    private TextView m_tvBusinessName;
    private TextView m_tvContactPerson;
    private TextView m_tvMobileNumber;
    private TextView m_tvLandLineNumber;

    /**
     * A Spinner also reports its initial selection once laid out, so with position 0 the trader
     * fields start out hidden.
     */
    AdapterView.OnItemSelectedListener m_spTradeStateOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            toggleTraderForm(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener m_btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            save();
        }
    };

    /**
     * Used for the initial creation of the activity.
     * @param savedInstanceState The previous state of the activity to be restored if the system forces the class to be destroyed.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_screen);

        m_etBusinessName = (EditText) findViewById(R.id.rs_etBusinessName);
        m_etContactPerson = (EditText) findViewById(R.id.rs_etContactPerson);
        m_etMobileNumber = (EditText) findViewById(R.id.rs_etMobileNumber);
        m_etLandLineNumber = (EditText) findViewById(R.id.rs_etLandLineNumber);
        m_tvBusinessName = (TextView) findViewById(R.id.rs_tvBusinessName);
        m_tvContactPerson = (TextView) findViewById(R.id.rs_tvContactPerson);
        m_tvMobileNumber = (TextView) findViewById(R.id.rs_tvMobileNumber);
        m_tvLandLineNumber = (TextView) findViewById(R.id.rs_tvLandLineNumber);
        m_etPassword = (EditText) findViewById(R.id.rs_etPassword);
        m_spTradeState = (Spinner) findViewById(R.id.rs_spTradeState);
        m_etEmail = (EditText) findViewById(R.id.rs_etEmail);
        m_cbMarketing = (CheckBox) findViewById(R.id.rs_cbMarketing);
        m_etMobileNumber = (EditText) findViewById(R.id.rs_etMobileNumber);
        m_etLandLineNumber = (EditText) findViewById(R.id.rs_etLandLineNumber);
        m_btnSave = (ImageButton) findViewById(R.id.rs_ibRegister);
        m_spTradeState = (Spinner) findViewById(R.id.rs_spTradeState);

        m_btnSave.setOnClickListener(m_btnSaveOnClickListener);

        // The order fixes the meaning of positions: 0 is Private and 1 is Trade, which
        // toggleTraderForm and save both depend on.
        String[] tradeStates = {"Private","Trade"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,tradeStates);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spTradeState.setAdapter(spinnerArrayAdapter);
        m_spTradeState.setOnItemSelectedListener(m_spTradeStateOnItemSelectedListener);

        initializeToolBar();
    }

    private void initializeToolBar(){
        m_toolbar = (Toolbar) findViewById(R.id.rs_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Clearing the scroll flags pins the toolbar so it doesn't scroll away with the form.
        params.setScrollFlags(0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_update_profile));
    }

    /**
     * Adds a new User to the system
     * @param userCriteria Object set to the users information supplied by the user in the view.
     */
    private void register(final UserCriteria userCriteria){
        // Setup the retrofit interface
        IRetrofitUsers registerService = Settings.getRetrofit().create(IRetrofitUsers.class);

        // Building the call sends nothing; the request goes out on enqueue, which runs it in the
        // background and, with Retrofit on Android, delivers the callback on the main thread so
        // the UI calls inside are allowed.
        Call<StringIdResult> registerCall = registerService.addUser(userCriteria);

        registerCall.enqueue(new retrofit2.Callback<StringIdResult>() {
            @Override
            public void onResponse(final Call<StringIdResult> call, Response<StringIdResult> response) {
                try  {
                    // A non-2xx HTTP status shows the generic error without reading the body.
                    if (response.isSuccessful()){
                        StringIdResult registerResult = response.body();

                        // Only an exact "success" status counts; any other status shows the
                        // server's error message as a toast, and an exception here, such as from a
                        // missing body or status, ends in the generic error.
                        if (registerResult.getStatusMessage().equals("success")){
                            showToast(getString(R.string.registartion_success),null);

                            Intent intent = new Intent(RegisterScreen.this, LoginScreen.class);
                            // REORDER_TO_FRONT brings an existing LoginScreen forward instead of
                            // stacking a second one, and finish removes the registration form from
                            // the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                        } else {
                            showToast(registerResult.getErrorMessage(), null);
                        }
                    } else {
                        showGenericError();
                    }
                } catch(Exception ex) {
                    showGenericError();
                }
            }

            @Override
            public void onFailure(final Call<StringIdResult> call, final Throwable t) {
                // Connection refusals and unresolved hosts get the connection error; every other
                // failure gets the generic error.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true,null);
                } else {
                    showGenericError();
                }
            }
        });
    }

    /**
     * Shows or hides the trader controls depending on the spinner position
     * @param position The current position of the spinner i.e. if the user toggles to Private,
     *                 the position of the spinner will be 0 and the trader controls will be hidden.
     *                 Any other value shows the trader controls.
     */
    private void toggleTraderForm(int position){
        // Any position other than 0 counts as Trade and shows the fields; position 0 hides them
        // with GONE so they take no space.
        if (position!=0){
            m_etBusinessName.setVisibility(View.VISIBLE);
            m_etContactPerson.setVisibility(View.VISIBLE);
            m_etMobileNumber.setVisibility(View.VISIBLE);
            m_etLandLineNumber.setVisibility(View.VISIBLE);
            m_tvBusinessName.setVisibility(View.VISIBLE);
            m_tvContactPerson.setVisibility(View.VISIBLE);
            m_tvMobileNumber.setVisibility(View.VISIBLE);
            m_tvLandLineNumber.setVisibility(View.VISIBLE);
        } else {
            m_etBusinessName.setVisibility(View.GONE);
            m_etContactPerson.setVisibility(View.GONE);
            m_etMobileNumber.setVisibility(View.GONE);
            m_etLandLineNumber.setVisibility(View.GONE);
            m_tvBusinessName.setVisibility(View.GONE);
            m_tvContactPerson.setVisibility(View.GONE);
            m_tvMobileNumber.setVisibility(View.GONE);
            m_tvLandLineNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Creates an User Object to be saved
     */
    public void save(){
        // Every check below runs even after one fails, so each bad field gets its own error; since
        // each failure calls requestFocus, focus ends on the last failing field in check order,
        // e.g. a blank password and a bad email leave focus on the email field.
        boolean isValid = true;
        // The dialog is shown before validation and can't be cancelled by the user, so every path
        // below must either dismiss it or reach register.
        m_progDialog = getProgressDialog(this);
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        UserCriteria userCriteria = new UserCriteria();

        // The password is only checked for being non-empty.
        if (m_etPassword.getText().toString().isEmpty()){
            m_etPassword.setError(getString(R.string.err_required_field));
            m_etPassword.requestFocus();
            isValid = false;
        } else {
            m_etPassword.setError(null);
        }

        // Trader fields are validated only when Trade is selected; otherwise their contents are
        // ignored and any old errors on them stay as they were.
        if (m_spTradeState.getSelectedItemPosition()==1){
            if (m_etBusinessName.getText().toString().isEmpty()){
                m_etBusinessName.setError(getString(R.string.err_required_field));
                m_etBusinessName.requestFocus();
                isValid = false;
            } else {
                m_etBusinessName.setError(null);
            }

            if (m_etContactPerson.getText().toString().isEmpty()){
                m_etContactPerson.setError(getString(R.string.err_required_field));
                m_etContactPerson.requestFocus();
                isValid = false;
            } else {
                m_etContactPerson.setError(null);
            }

            // Phone numbers are optional: a blank number clears its error and passes, while a
            // non-blank one must pass validatePhoneNumber.
            if (!m_etLandLineNumber.getText().toString().isEmpty()){
                if (!UserCriteria.validatePhoneNumber(m_etLandLineNumber.getText().toString())){
                    m_etLandLineNumber.setError(getString(R.string.err_invalid_telephone_field));
                    m_etLandLineNumber.requestFocus();
                    isValid = false;
                } else {
                    m_etLandLineNumber.setError(null);
                }
            } else {
                m_etLandLineNumber.setError(null);
            }

            if (!m_etMobileNumber.getText().toString().isEmpty()){
                if (!UserCriteria.validatePhoneNumber(m_etMobileNumber.getText().toString())){
                    m_etMobileNumber.setError(getString(R.string.err_invalid_telephone_field));
                    m_etMobileNumber.requestFocus();
                    isValid = false;
                } else {
                    m_etMobileNumber.setError(null);
                }
            } else {
                m_etMobileNumber.setError(null);
            }
        }

        // Email is required and must also pass validateEmail; either failure blocks the save.
        if (m_etEmail.getText().toString().isEmpty()){
            m_etEmail.setError(getString(R.string.err_required_field));
            m_etEmail.requestFocus();
            isValid = false;
        } else {
            if (!userCriteria.validateEmail(m_etEmail.getText().toString())){
                m_etEmail.setError(getString(R.string.err_invalid_email_field));
                m_etEmail.requestFocus();
                isValid = false;
            } else {
                m_etEmail.setError(null);
            }
        }

        if (isValid){
            // Values are read again from the fields rather than from the checks above.
            userCriteria.setEmailAddress(m_etEmail.getText().toString());
            userCriteria.setPassword(m_etPassword.getText().toString());
            userCriteria.setReceiveMarketing(m_cbMarketing.isChecked());

            // Trade accounts also send company, contact and both phone numbers, which may be empty
            // strings; Private accounts send only email, password, the marketing choice and trade
            // set to false.
            if (m_spTradeState.getSelectedItemPosition()==1){
                userCriteria.setTrade(true);
                userCriteria.setCompanyName(m_etBusinessName.getText().toString());
                userCriteria.setContactPerson(m_etContactPerson.getText().toString());
                userCriteria.setLandlineNumber(m_etLandLineNumber.getText().toString());
                userCriteria.setMobileNumber(m_etMobileNumber.getText().toString());
            } else {
                userCriteria.setTrade(false);
            }

            register(userCriteria);
        } else {
            // The dialog can't be cancelled, so close it to let the user correct the fields
            m_progDialog.dismiss();
        }
    }
}
