/*
 * Lets a signed-in user replace their password in two asynchronous Retrofit steps. A button click
 * runs checkAndChangePassword, which shows a blocking progress dialog and marks each empty field
 * as required. If both fields are filled, it calls the users login endpoint with the user's email
 * and the old password. Only a successful response leads to changePassword, which sends the new
 * password in a UserCriteria update for the current user id. The progress dialog in m_progDialog
 * stays up across both calls.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.net.ConnectException;
import java.net.UnknownHostException;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.AccessToken;
import lordeRio.models.User;
import lordeRio.models.criteria.UserCriteria;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.IdResult;
import lordeRio.tools.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Checks both password fields and the old password with the server, then sends the new password
 * for the current user.
 */
public class ChangePasswordScreen extends BaseScreen {

    private EditText m_etPassword;
    private EditText m_etOldPassword;
    private Button m_btnChangePassword;
    private ImageButton m_btnSave;
    private User m_user;

    /**
     * Only the change-password button gets a listener. The toolbar setup follows setContentView
     * because it looks up views in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password_screen);
        m_etOldPassword = (EditText) findViewById(R.id.cp_etOldPassword);
        m_etPassword = (EditText) findViewById(R.id.cp_etPassword);
        m_btnChangePassword = (Button) findViewById(R.id.cp_btnChangePassword);
        m_btnChangePassword.setOnClickListener(m_btnChangePasswordOnClickListener);

        initializeToolBar();


    }

    /**
     * Scroll flags of 0 stop the toolbar from scrolling away with the content. The cast requires
     * the toolbar's parent to be an AppBarLayout, and a missing action bar is reported by
     * throwing.
     */
    private void initializeToolBar() {

        m_toolbar = (Toolbar) findViewById(R.id.cp_tbToolbar);
        setSupportActionBar(m_toolbar);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        params.setScrollFlags(0);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_change_password));
    }

    public void checkAndChangePassword() {

        // The dialog is shown before validation, so the invalid branch at the end has to dismiss
        // it.
        m_progDialog = getProgressDialog(this);
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();


        boolean valid = true;
        // Both fields are checked, not just the first empty one, so each can show its own error.
        // When both are empty, the old-password field ends up focused because it requests focus
        // last.
        if (m_etPassword.getText().toString().isEmpty()) {
            m_etPassword.setError(getString(R.string.err_required_field));
            m_etPassword.requestFocus();
            valid = false;
        } else {
            m_etPassword.setError(null);
        }


        if (m_etOldPassword.getText().toString().isEmpty()) {
            m_etOldPassword.setError(getString(R.string.err_required_field));
            m_etOldPassword.requestFocus();
            valid = false;
        } else {
            m_etOldPassword.setError(null);
        }


        if (valid) {
            getCurrentUser();
            IRetrofitUsers users = Settings.getRetrofit().create(IRetrofitUsers.class);
            // The old password must get the user a token, as a login does, before the new one is
            // sent. A refused one (400) is marked on its field.
            String authHeader = Utils.getAuthorizationHeader(getUserEmail(), m_etOldPassword.getText().toString());
            users.login(authHeader, "client_credentials").enqueue(new Callback<AccessToken>() {
                @Override
                public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                    if (response.isSuccessful()) {
                        changePassword();
                    } else if (response.code() == 400) {
                        m_etOldPassword.setError("Wrong password");
                        m_etOldPassword.requestFocus();
                        if (m_progDialog != null) {
                            m_progDialog.dismiss();
                        }
                    } else {
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<AccessToken> call, Throwable t) {
                    // Connection and unknown-host failures get the connection message; any other
                    // throwable gets the generic error.
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        } else {
            if (m_progDialog != null) {
                m_progDialog.dismiss();
            }
        }
    }


    public void changePassword() {

        // The criteria carry only the new password and the id; the id is also the path argument of
        // the update call.
        UserCriteria userCriteria = new UserCriteria();
        userCriteria.setPassword(m_etPassword.getText().toString());
        userCriteria.setId(getCurrentUserId());

        //create retrofit service
        IRetrofitUsers updatePasswordService = Settings.getRetrofit().create(IRetrofitUsers.class);
        Call<IdResult> updatePassword = updatePasswordService.updateUser(getCurrentUserId(), userCriteria);

        updatePassword.enqueue(new Callback<IdResult>() {
            @Override
            public void onResponse(Call<IdResult> call, Response<IdResult> response) {
                // The catch also covers a null body or a null status message, turning either into
                // the generic error and dismissing the dialog.
                try {
                    if (response.isSuccessful()) {
                        IdResult basicResult = response.body();
                        // Success needs both an HTTP success and a status message of exactly
                        // "success". The stored password, which renews the token, becomes the
                        // new one; the screen then opens UpdateProfileScreen and finishes.
                        if (basicResult.getStatusMessage().equals("success")) {
                            getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE).edit()
                                    .putString("password", m_etPassword.getText().toString()).commit();
                            showToast(getString(R.string.successfully_changed_password), null);
                            Intent i = new Intent(ChangePasswordScreen.this, UpdateProfileScreen.class);
                            startActivity(i);
                            finish();
                        } else {
                            // A non-success status shows the server's own error message and keeps
                            // the user on this screen to try again.
                            showToast(basicResult.getErrorMessage(), null);
                            if (m_progDialog != null) {
                                m_progDialog.dismiss();
                            }
                        }
                    } else {
                        showGenericError();
                        if (m_progDialog != null) {
                            m_progDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    showGenericError();
                    if (m_progDialog != null) {
                        m_progDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<IdResult> call, Throwable t) {
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }

            }
        });

    }


    private View.OnClickListener m_btnChangePasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkAndChangePassword();
        }
    };

}
