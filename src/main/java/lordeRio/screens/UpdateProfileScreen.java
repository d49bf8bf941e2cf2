/*
 * Fills a profile form from the stored user and sends the edited details to the server. Saving
 * first checks the email, then builds a UserCriteria from the fields and enqueues a Retrofit call.
 * On a "success" status the stored user is updated and the screen closes. m_isTrader is worked out
 * once in onCreate from the package type. It decides whether the business name field is shown,
 * which endpoint is called, and whether the company name is sent and saved.
 */
package lordeRio.screens;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.ConnectException;
import java.net.UnknownHostException;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.User;
import lordeRio.models.criteria.UserCriteria;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.IdResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the signed-in user's details and saves the changes, as a trader for Business and Premium
 * packages.
 */
public class UpdateProfileScreen extends BaseScreen {

    private EditText m_etFirstName;
    private EditText m_etSurname;
    private EditText m_etEmail;
    private EditText m_etMobileNumber;
    private EditText m_etLandLineNumber;
    private EditText m_etBusinessName;
    private Button m_btnSave;
    /**
     * Set once in onCreate; read by the form, by the request builder and by the response callback.
     */
    private boolean m_isTrader;

    private View.OnClickListener m_btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateProfile();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_screen);

        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ups_clCoordinatorLayout);
        m_etFirstName = (EditText) findViewById(R.id.ups_etFirstName);
        m_etSurname = (EditText) findViewById(R.id.ups_etSurname);
        m_etEmail = (EditText) findViewById(R.id.ups_etEmail);
        m_etMobileNumber = (EditText) findViewById(R.id.ups_etMobileNumber);
        m_etLandLineNumber = (EditText) findViewById(R.id.ups_etLandLineNumber);
        m_etBusinessName = (EditText) findViewById(R.id.ups_etBusinessName);
        m_btnSave = (Button) findViewById(R.id.ups_btnSave);

        m_btnSave.setOnClickListener(m_btnSaveOnClickListener);

        // A package type containing "Business" or "Premium" makes the user a trader.
        m_isTrader = getPackageType().contains("Business") || getPackageType().contains("Premium");

        User user = getCurrentUser();
        // With no stored user the fields stay blank. A save still sends whatever is typed, under
        // getCurrentUserId().
        if (user != null) {
            m_etFirstName.setText(user.getFirstName());
            m_etSurname.setText(user.getLastName());
            m_etEmail.setText(user.getEmail());
            m_etMobileNumber.setText(user.getCell());
            m_etLandLineNumber.setText(user.getTel());
            m_etBusinessName.setText(user.getBusinessName());
        }

        // Only traders have the business name field made visible here; otherwise its visibility
        // comes from the layout.
        if (m_isTrader) {
            m_etBusinessName.setVisibility(View.VISIBLE);
        }

        initializeToolBar();
    }

    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.ups_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Scroll flags of 0 keep the toolbar fixed instead of letting it scroll off with the
        // content.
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
     * The email is required and checked; the new details also replace the stored user on success.
     */
    public void updateProfile() {
        final String email = m_etEmail.getText().toString();

        final UserCriteria userCriteria = new UserCriteria();
        // The empty check runs first, so a blank email shows the required-field error and not the
        // invalid-email error.
        if (email.isEmpty()) {
            m_etEmail.setError(getString(R.string.err_required_field));
            m_etEmail.requestFocus();
            return;
        } else if (!userCriteria.validateEmail(email)) {
            m_etEmail.setError(getString(R.string.err_invalid_email_field));
            m_etEmail.requestFocus();
            return;
        }
        // Clears any earlier error once the email passes both checks.
        m_etEmail.setError(null);

        userCriteria.setId(getCurrentUserId());
        userCriteria.setEmailAddress(email);
        userCriteria.setFirstName(m_etFirstName.getText().toString());
        userCriteria.setSurname(m_etSurname.getText().toString());
        userCriteria.setMobileNumber(m_etMobileNumber.getText().toString());
        userCriteria.setLandlineNumber(m_etLandLineNumber.getText().toString());
        userCriteria.setTrade(m_isTrader);
        // Non-traders send no company name, so that field stays unset in the request.
        if (m_isTrader) {
            userCriteria.setCompanyName(m_etBusinessName.getText().toString());
        }

        // The dialog can't be cancelled, which blocks further input while the request is in
        // flight.
        m_progDialog = getProgressDialog(this);
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        IRetrofitUsers usersService = Settings.getRetrofit().create(IRetrofitUsers.class);
        Call<IdResult> updateUser;
        // Traders are sent to updateTraderUser and all other users to updateUser; both take the
        // same id and criteria.
        if (m_isTrader) {
            updateUser = usersService.updateTraderUser(getCurrentUserId(), userCriteria);
        } else {
            updateUser = usersService.updateUser(getCurrentUserId(), userCriteria);
        }

        updateUser.enqueue(new Callback<IdResult>() {
            @Override
            public void onResponse(Call<IdResult> call, Response<IdResult> response) {
                IdResult result = response.body();

                // Success needs three things: an HTTP success code, a parsed body, and a status
                // message equal to "success". Only then is the local user overwritten with the
                // submitted values.
                if (response.isSuccessful() && result != null && "success".equals(result.getStatusMessage())) {
                    User user = getCurrentUser();
                    if (user != null) {
                        user.setEmail(userCriteria.getEmailAddress());
                        user.setFirstName(userCriteria.getFirstName());
                        user.setLastName(userCriteria.getSurname());
                        user.setCell(userCriteria.getMobileNumber());
                        user.setTel(userCriteria.getLandlineNumber());
                        if (m_isTrader) {
                            user.setBusinessName(userCriteria.getCompanyName());
                        }
                        saveUser(user);
                    }
                    showToast("Profile updated", null);
                    finish();
                } else if (result != null && result.getErrorMessage() != null) {
                    showToast(result.getErrorMessage(), null);
                } else {
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<IdResult> call, Throwable t) {
                // Network-level failures (refused connection, unknown host) get the connection
                // error; any other failure gets the generic error.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }
}
