/*
 * Runs the sign-in screen. It checks the email and password fields and exchanges them for an
 * access token through the Retrofit users service, or it runs Google sign-in and then looks up or
 * registers the account by its e-mail before calling loadUser. Network replies arrive on Retrofit
 * callbacks, which store results in the Settings.PreferenceName preferences and send failures to
 * the connection or generic error helpers. Intent extras decide whether the screen shows a bottom
 * bar with a drawer toggle or a plain up arrow, and whether back restarts the screen. A hidden tap
 * sequence on two buttons opens a dialog that switches the backend among QA, dev and live and
 * saves the choice in a separate preference file.
 */
package lordeRio.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.AccessToken;
import lordeRio.models.criteria.UserCriteria;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.IdByEmailResult;
import lordeRio.retrofitResults.StringIdResult;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginScreen extends BaseScreen {

    private final String TAG = getClass().getSimpleName();

    private AppCompatRadioButton m_radioDev;
    private AppCompatRadioButton m_radioQA;
    private AppCompatRadioButton m_radioLive;
    private RadioGroup m_rgrpTypes;
    private EditText m_edtPassword;
    private EditText m_txtEmail;
    private EditText m_txtPassword;
    private Button m_btnLogin;
    private TextView m_tvAlertsLogin;
    private TextView m_tvForgotPassword;
    private CheckBox m_cbShowPassword;
    private TextView m_tvUsernamePasswordErrorMsg;
    private TextView m_tvPasswordErrorMsg;
    private TextView m_tvEmailErrorMsg;
    private Button m_btnEasterEggA;
    private Button m_btnEasterEggB;

    /**
     * Tap counters for the hidden sequence. Both are cleared whenever the sequence breaks or
     * completes, so between taps each holds a value from 0 to 5.
     */
    private int m_eggCountA = 0;
    private int m_eggCountB = 0;

    /**
     * Filled from intent extras in onCreate. Without extras, m_showBottombar stays false and
     * m_bottombarSelected stays 0.
     */
    private boolean m_showBottombar;
    private int m_bottombarSelected;

    /**
     * Connection type read from the easter preference file when the screen is created. It sets the
     * hidden button labels and the radio button preselected in showPopup.
     */
    private int m_selectedConnType;
    private String m_username;
    private String m_password;
    /**
     * Boxed so that null means no extras were supplied. onBackPressed checks for null before
     * unboxing.
     */
    private Boolean m_relogin;

    private SharedPreferences m_sharedPrefs;

    /**
     * Request code given to startActivityForResult in googleSignIn and matched in
     * onActivityResult, so that only the Google sign-in result is parsed.
     */
    private static final int RC_SIGN_IN = 9001;

    private View.OnClickListener m_loginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    /**
     * Positive-button handler for the popup built in showPopup. It reads m_edtPassword and
     * m_rgrpTypes, which are only assigned once showPopup has run.
     */
    private DialogInterface.OnClickListener m_submitClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The typed text must match a fixed phrase exactly, including case and spaces. On a
            // mismatch a toast is shown and the stored type is left unchanged.
            if (!m_edtPassword.getText().toString().equals("Grey Knights")) {
                makeToast("Wrong Password", Gravity.CENTER, false);
            } else {
                // If no radio button is checked, the id matches none of the branches and nothing
                // changes.
                int checkedID = m_rgrpTypes.getCheckedRadioButtonId();
                if (checkedID == R.id.radioDev)
                    setDev();
                else if (checkedID == R.id.radioQA)
                    setQA();
                else if (checkedID == R.id.radioLive)
                    setLive();
            }
        }
    };

    /**
     * Opens the popup only after exactly five taps on A followed by five taps on B. Example: five
     * A taps leave countA at 5, each B tap then raises countB, and the fifth B tap clears both and
     * calls showPopup. A sixth A tap instead pushes countA past 5 and clears both, and a B tap
     * while countA is not 5 also clears both.
     */
    private View.OnClickListener m_btnEasterEggOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btnEasterEggA) {
                // Any A tap cancels progress on B, so the B taps must follow the A run with no A
                // tap in between.
                m_eggCountB = 0;
                m_eggCountA++;
                if (m_eggCountA > 5) {
                    m_eggCountA = 0;
                    m_eggCountB = 0;
                }
            } else if (view.getId() == R.id.btnEasterEggB) {
                if (m_eggCountA != 5) {
                    m_eggCountA = 0;
                    m_eggCountB = 0;
                } else {
                    m_eggCountB++;
                    if (m_eggCountA == 5 && m_eggCountB == 5) {
                        m_eggCountA = 0;
                        m_eggCountB = 0;
                        showPopup();
                    }
                }
            }
        }
    };

    private View.OnClickListener m_tvForgotPasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            forgotPassword();
        }
    };

    private View.OnClickListener m_sibGoogleSignInOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is shown before the sign-in intent starts. handleSignInResult dismisses
            // it when Google reports a failed sign-in.
            m_progDialog = getProgressDialog(LoginScreen.this);

            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();

            googleSignIn();
        }
    };

    private CompoundButton.OnCheckedChangeListener m_cbShowPasswordOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A null transformation shows the password as plain text. The new state is read from
            // the checkbox view itself.
            if (buttonView.isChecked()) {
                m_txtPassword.setTransformationMethod(null);
            } else {
                m_txtPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            // Changing the transformation method moves the cursor, so it is put back after the
            // last character.
            m_txtPassword.setSelection(m_txtPassword.getText().length());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        m_txtEmail = (EditText) findViewById(R.id.ls_etEmail);
        m_txtPassword = (EditText) findViewById(R.id.ls_etPassword);
        m_btnLogin = (Button) findViewById(R.id.ls_btnLogin);
        m_tvAlertsLogin = (TextView) findViewById(R.id.ls_tvAlertsLogin);
        m_tvForgotPassword = (TextView) findViewById(R.id.ls_tvForgotPassword);
        m_cbShowPassword = (CheckBox) findViewById(R.id.ls_cbShowPassword);
        m_btnEasterEggA = (Button) findViewById(R.id.btnEasterEggA);
        m_btnEasterEggB = (Button) findViewById(R.id.btnEasterEggB);

        m_tvUsernamePasswordErrorMsg = (TextView) findViewById(R.id.ls_tvUsernamePasswordErrorMsg);
        m_tvPasswordErrorMsg = (TextView) findViewById(R.id.ls_tvPasswordErrorMsg);
        m_tvEmailErrorMsg = (TextView) findViewById(R.id.ls_tvEmailErrorMsg);
        // m_coordinatorLayout must be assigned here, before initializeBottomBar attaches the bar
        // to it further down.
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ls_clCoordinatorLayout);

        m_tvForgotPassword.setOnClickListener(m_tvForgotPasswordOnClickListener);
        findViewById(R.id.ls_sibGoogleSignIn).setOnClickListener(m_sibGoogleSignInOnClickListener);
        m_btnEasterEggA.setOnClickListener(m_btnEasterEggOnClickListener);
        m_btnEasterEggB.setOnClickListener(m_btnEasterEggOnClickListener);

        m_btnLogin.setOnClickListener(m_loginOnClickListener);
        m_btnLogin.setTypeface(m_RobotoMedium);

        m_cbShowPassword.setOnCheckedChangeListener(m_cbShowPasswordOnCheckedChangeListener);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Extras are optional. For missing keys, getBoolean and getInt return false and 0.
        if (bundle != null) {
            m_showBottombar = bundle.getBoolean("show_bottombar");
            m_bottombarSelected = bundle.getInt("bottombar_selected");
            m_relogin = bundle.getBoolean("relogin");
        }

        // initializeToolBar reads m_showBottombar, so it runs only after the extras have been
        // parsed.
        initializeToolBar();

        if (m_showBottombar) {
            initializeBottomBar(savedInstanceState);
            m_tvAlertsLogin.setVisibility(View.VISIBLE);
        }

        if (m_relogin != null) {
            if (m_relogin) {

            }
        }

        // The connection type is kept in its own preference file. With no saved value it defaults
        // to live, which leaves both hidden buttons without text.
        m_sharedPrefs = getSharedPreferences(getString(R.string.easter_preference_file_key), MODE_PRIVATE);

        m_selectedConnType = m_sharedPrefs.getInt("type", LIVE_CODE);
        // This block only sets the labels. The backend is switched only by the Settings calls in
        // setQA, setLive and setDev.
        if (m_selectedConnType == DEV_CODE) {
            m_btnEasterEggA.setText("DEV");
            m_btnEasterEggB.setText("MODE");
        } else if (m_selectedConnType == LIVE_CODE) {
            m_btnEasterEggA.setText("");
            m_btnEasterEggB.setText("");
        } else if (m_selectedConnType == QA_CODE) {
            m_btnEasterEggA.setText("QA");
            m_btnEasterEggB.setText("MODE");
        }
    }

    /**
     * These values are saved under the "type" key, so renumbering them would make existing saved
     * choices read as a different type.
     */
    private static final int QA_CODE = 0;
    private static final int DEV_CODE = 1;
    private static final int LIVE_CODE = 2;

    /**
     * Saves the type with a synchronous commit, switches Settings to QA, clears the tap counters
     * and relabels the hidden buttons.
     */
    private void setQA() {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();
        editor.putInt("type", QA_CODE);
        editor.commit();
        Settings.setQA();
        m_eggCountA = 0;
        m_eggCountB = 0;
        m_btnEasterEggA.setText("QA");
        m_btnEasterEggB.setText("MODE");
    }

    /**
     * Live mode blanks both labels, matching what onCreate shows for the live default.
     */
    private void setLive() {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();
        editor.putInt("type", LIVE_CODE);
        editor.commit();
        Settings.setLive();
        m_eggCountA = 0;
        m_eggCountB = 0;
        m_btnEasterEggA.setText("");
        m_btnEasterEggB.setText("");
    }

    /**
     * Does the same steps with the dev code, except that Settings.setLocal runs before the
     * preference is written.
     */
    private void setDev() {
        Settings.setLocal();
        SharedPreferences.Editor editor = m_sharedPrefs.edit();
        editor.putInt("type", DEV_CODE);
        editor.commit();
        m_btnEasterEggA.setText("DEV");
        m_btnEasterEggB.setText("MODE");
        m_eggCountA = 0;
        m_eggCountB = 0;
    }

    @Override
    public void onBackPressed() {
        // With relogin set, back relaunches a fresh LoginScreen instead of leaving. finish runs
        // first so this instance is removed. When m_relogin is null or false, normal back handling
        // applies.
        if (m_relogin != null && m_relogin) {
            Intent i = new Intent(this, LoginScreen.class);
            finish();
            startActivity(i);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With the bottom bar, the toolbar uses the menu icon and the base class's drawer toggle;
     * otherwise it shows the up arrow. Scroll flags of 0 keep the toolbar fixed in the app bar.
     */
    private void initializeToolBar() {
        //----------------------TOOLBAR-----------------------
        m_toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        //If we should show the bottombar, we set our navigation icon to a "hamburger".
        if (m_showBottombar) {
            m_toolbar.setNavigationIcon(R.drawable.ic_menu);
        }

        //Set's our toolbar to be the support action m_toolbar.
        setSupportActionBar(m_toolbar);
        ((AppBarLayout.LayoutParams) m_toolbar.getLayoutParams()).setScrollFlags(0);

        //Retrieve our support action m_toolbar as "actionBar".
        ActionBar actionBar = getSupportActionBar();

        //If we do not have a support action m_toolbar.
        if (actionBar == null) {
            // Fails at once when no support action bar could be set from the layout's toolbar.
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        //Show the title.
        actionBar.setDisplayShowTitleEnabled(true);

        if (m_showBottombar) {
            //Shows the ability for us to use the action m_toolbar as a custom view.
            actionBar.setDisplayShowCustomEnabled(true);
            // The drawer toggle is set up only in bottom-bar mode, where the navigation icon was
            // set above.
            super.initializeActionBarDrawerToggle();
        } else {
            //If we should not show the m_bottombar, then we should display the "up-navigator".
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Set the action m_toolbar title.
        actionBar.setTitle(getText(R.string.toolbar_heading_login));
        //----------------------TOOLBAR-----------------------
    }

    /**
     * Validates both fields, then sends the credentials as an authorization header with grant type
     * client_credentials. The progress dialog is shown before validation. It is dismissed at the
     * end if a field is empty, or in onResponse otherwise.
     */
    public void login() {

        AnalyticsUtils.sendAction((Application) getApplication(), "LoginScreen", "Login.Tap.Login");

        m_progDialog = getProgressDialog(this);

        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        boolean valid = true;

        // Hides the previous wrong-credentials message so only the outcome of this attempt is
        // shown.
        m_tvUsernamePasswordErrorMsg.setVisibility(View.GONE);

        if (m_txtPassword.getText().toString().isEmpty()) {
            m_txtPassword.requestFocus();
            m_tvPasswordErrorMsg.setText(getString(R.string.err_required_field));
            m_tvPasswordErrorMsg.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            m_txtPassword.setError(null);
            m_tvPasswordErrorMsg.setVisibility(View.GONE);
        }

        // Email is checked after password, so when both are empty, focus ends on the email field
        // and both error texts are visible.
        if (m_txtEmail.getText().toString().isEmpty()) {
            m_txtEmail.requestFocus();
            m_tvEmailErrorMsg.setText(getString(R.string.err_required_field));
            m_tvEmailErrorMsg.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            m_txtEmail.setError(null);
            m_tvEmailErrorMsg.setVisibility(View.GONE);
        }

        if (valid) {

            m_username = m_txtEmail.getText().toString();
            m_password = m_txtPassword.getText().toString();

            // The header is built by Utils from the entered values. The same values are kept in
            // fields for the success handler.
            String authHeader = Utils.getAuthorizationHeader(m_username, m_password);

            Retrofit retrofit = Settings.getRetrofit();
            IRetrofitUsers loginService = retrofit.create(IRetrofitUsers.class);

            Call<AccessToken> login = loginService.login(authHeader, "client_credentials");
            login.enqueue(new Callback<AccessToken>() {
                @Override
                public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {

                    // The dialog is dismissed in every response branch, before the body is
                    // examined.
                    if (m_progDialog != null)
                        m_progDialog.dismiss();

                    try {
                        // Any successful reply counts as success. A null body would throw at
                        // getAccessToken, fall into the catch below and show the generic error.
                        if (response.isSuccessful()) {

                            AccessToken loginResult = response.body();

                            AnalyticsUtils.sendAction((Application) getApplication(), "LoginScreen", "Login.Tap.Login.Success");

                            //SharedPreferences - Here you add the token, username and password.
                            SharedPreferences userPreferences = getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);

                            // Store the access token as a preference
                            SharedPreferences.Editor edit = userPreferences.edit();
                            edit.putString("token", loginResult.getAccessToken());
                            edit.putLong("expires", loginResult.getExpires());
                            edit.putString("username", m_username);
                            edit.putString("password", m_password);
                            // Written with a synchronous commit so the stored values exist before
                            // loadUser runs.
                            edit.commit();

                            m_tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Login")
                                    .setAction("Login")
                                    .build());

                            // Passes on the access token. The Google path passes an id instead,
                            // with the two boolean flags reversed.
                            loadUser(loginResult.getAccessToken(), true, false, null);

                        } else if (response.code() == 400) {
                            //Wrong username / password
                            showToast("Wrong username / password", null);
                            // A 400 reply is treated as wrong credentials and shown both as a
                            // toast and inline. Any other failing code gets the generic error.
                            m_tvUsernamePasswordErrorMsg.setText("Wrong username / password");
                            m_tvUsernamePasswordErrorMsg.setVisibility(View.VISIBLE);
                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGenericError();
                    }

                }

                @Override
                public void onFailure(Call<AccessToken> call, Throwable t) {
                    // Refused-connection and unknown-host failures get the connection message; all
                    // other failures get the generic one.
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        } else {
            if (m_progDialog != null)
                m_progDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The navigation view is rebuilt on every resume, but only in bottom-bar mode.
        if (m_showBottombar) {
            initializeNavigationView();
        }
    }

    private void googleSignIn() {

        AnalyticsUtils.sendAction((Application) getApplication(), "LoginScreen", "Login.Tap.GoogleAccount");

        // Uses the base class's m_googleApiClient. The outcome comes back through onActivityResult
        // tagged with RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(m_googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Results with other request codes are left to the superclass call above.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On a successful Google sign-in, it looks up the account by e-mail. A match stores its id and
     * loads the user, and an empty list registers a new account instead. On a failed sign-in, only
     * the progress dialog is dismissed.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode());

        if (result.isSuccess()) {

            final GoogleSignInAccount acct = result.getSignInAccount();

            Retrofit retrofit = Settings.getRetrofit();
            IRetrofitUsers loginService = retrofit.create(IRetrofitUsers.class);

            Call<List<IdByEmailResult>> getIdByEmail = loginService.getIdByEmail(acct.getEmail());
            getIdByEmail.enqueue(new Callback<List<IdByEmailResult>>() {
                @Override
                public void onResponse(Call<List<IdByEmailResult>> call, Response<List<IdByEmailResult>> response) {

                    try {
                        if (response.isSuccessful()) {

                            List<IdByEmailResult> idByEmailResultList = response.body();

                            // A null body would throw here and end in the generic error through
                            // the catch. When several results come back, only the first is used.
                            if (idByEmailResultList.size() != 0) {

                                IdByEmailResult idByEmailResult = idByEmailResultList.get(0);

                                String id = idByEmailResult.getId();

                                SharedPreferences userPreferences = getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);

                                // Store the user id as a preference
                                SharedPreferences.Editor edit = userPreferences.edit();
                                // Stored under "Id", a different key from the "token" written by
                                // the password path.
                                edit.putString("Id", id);
                                edit.commit();

                                AnalyticsUtils.sendAction((Application) getApplication(), "LoginScreen", "Login.Tap.Login.Success");

                                loadUser(id, false, true, null);

                            } else {

                                // No account for this e-mail yet, so register one
                                UserCriteria userCriteria = new UserCriteria();
                                // The new account takes the Google e-mail and given and family
                                // names, sets the trade flag to false, and gets a random
                                // seven-character password from Utils.getRandomString.
                                userCriteria.setEmailAddress(acct.getEmail());
                                userCriteria.setPassword(Utils.getRandomString(7));
                                userCriteria.setTrade(false);
                                userCriteria.setFirstName(acct.getGivenName());
                                userCriteria.setSurname(acct.getFamilyName());

                                AnalyticsUtils.sendAction((Application) getApplication(), "LoginScreen", "Login.Tap.Login.Success");

                                // Registration continues in registerUser. The success event above
                                // is sent before that outcome is known.
                                registerUser(userCriteria);
                            }
                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        showGenericError();
                    }

                }

                @Override
                public void onFailure(Call<List<IdByEmailResult>> call, Throwable t) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        } else {
            if (m_progDialog != null)
                m_progDialog.dismiss();
        }
    }

    /**
     * Posts the new account. The reply's status message must equal "success" exactly; otherwise
     * its error message is shown as a toast. A null body or status message throws and ends in the
     * generic error.
     */
    private void registerUser(UserCriteria userCriteria) {

        Retrofit retrofit = Settings.getRetrofit();
        IRetrofitUsers registerService = retrofit.create(IRetrofitUsers.class);

        Call<StringIdResult> registerCall = registerService.addUser(userCriteria);
        registerCall.enqueue(new Callback<StringIdResult>() {

            @Override
            public void onResponse(Call<StringIdResult> call, Response<StringIdResult> response) {
                try {
                    if (response.isSuccessful()) {
                        final StringIdResult registerResult = response.body();

                        if (registerResult.getStatusMessage().equals("success")) {

                            SharedPreferences userPreferences = getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);

                            // Store the user id as a preference
                            SharedPreferences.Editor edit = userPreferences.edit();
                            // Saves the new id under the same "Id" key used after a successful
                            // lookup.
                            edit.putString("Id", registerResult.getId().toString());
                            edit.commit();

                            // The dialog offers two ways forward. Continue loads the new user
                            // right away. The other option dismisses the dialog and calls logout
                            // with a bundle that sets relogin.
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreen.this, R.style.AlertDialogStyleRed);
                            final View customView = getLayoutInflater().inflate(R.layout.dialog_login_account_created, null);

                            TextView other = (TextView) customView.findViewById(R.id.dlac_other);
                            TextView cont = (TextView) customView.findViewById(R.id.dlac_continue);
                            builder.setView(customView);
                            builder.setTitle(getString(R.string.account_created));

                            // Declared final so that both click handlers below can dismiss it.
                            final AlertDialog messageCallUserDialog = builder.create();

                            messageCallUserDialog.show();

                            other.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    messageCallUserDialog.dismiss();

                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("relogin", true);

                                    logout("LoginScreen", bundle);
                                }
                            });

                            cont.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    messageCallUserDialog.dismiss();
                                    loadUser(registerResult.getId(), false, true, null);
                                }
                            });

                        } else {
                            showToast(registerResult.getErrorMessage(), null);
                        }
                    } else {
                        showGenericError();
                    }
                } catch (Exception e) {
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<StringIdResult> call, Throwable t) {
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }

    /**
     * Attaches the bottom bar to m_coordinatorLayout, restores its saved state, and starts on the
     * tab index passed in the extras.
     */
    public void initializeBottomBar(Bundle savedInstanceState) {

        m_bottomBar = BottomBar.attach(m_coordinatorLayout, savedInstanceState);
        m_bottomBar.noTabletGoodness();
        m_bottomBar.noTopOffset();
        m_bottomBar.useFixedMode();
        m_bottomBar.setItems(R.menu.bottombar_menu);
        m_bottomBar.setDefaultTabPosition(m_bottombarSelected);

        m_bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
            @Override
            public void onMenuTabSelected(int menuItemId) {
                // The alerts tab is ignored. Any other tab navigates through
                // bottomBarGoToActivity, and reselecting a tab does nothing.
                if (menuItemId != R.id.bbm_alerts) {
                    bottomBarGoToActivity(menuItemId, null);
                }
            }

            @Override
            public void onMenuTabReSelected(int menuItemId) {
            }
        });
    }

    @Override
    public void actionDashboard() {
        // In bottom-bar mode, it opens MyAlertsListScreen, with "HomeScreen" as the back target,
        // only when the selected tab index is 2; otherwise nothing happens. Without the bottom
        // bar, package types containing Business or Premium go to the leads list and all others go
        // to the adverts screen. Each branch finishes this screen after starting the next one.
        if (m_showBottombar) {
            if (m_bottombarSelected == 2) {
                Intent i = new Intent(this, MyAlertsListScreen.class);
                i.putExtra("back_activity", "HomeScreen");
                startActivity(i);
                finish();
            }
        } else {
            Intent i = new Intent(this, MyAdvertsScreen.class);
            if (getPackageType().contains("Business") || getPackageType().contains("Premium"))
                i = new Intent(this, MyLeadsListScreen.class);
            startActivity(i);
            finish();
        }
    }

    public void forgotPassword() {
        // Opens the password-reset web page in whichever app handles ACTION_VIEW for that address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.classifieds.example/forgot-password"));
        startActivity(browserIntent);
    }


    /**
     * Builds a new dialog each time and rebinds the radio and password fields to its views, which
     * m_submitClick then reads.
     */
    private void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Easter Egg");
        builder.setIcon(R.mipmap.ic_egg);
        View eggPopup = LayoutInflater.from(this).inflate(R.layout.easter_popup, null, false);
        m_rgrpTypes = (RadioGroup) eggPopup.findViewById(R.id.rgrpTypes);
        m_radioDev = (AppCompatRadioButton) eggPopup.findViewById(R.id.radioDev);
        m_radioQA = (AppCompatRadioButton) eggPopup.findViewById(R.id.radioQA);
        m_radioLive = (AppCompatRadioButton) eggPopup.findViewById(R.id.radioLive);
        m_edtPassword = (EditText) eggPopup.findViewById(R.id.edtPassword);

        // Preselects the radio button for m_selectedConnType, the value read in onCreate.
        if (m_selectedConnType == QA_CODE)
            m_radioQA.setChecked(true);
        else if (m_selectedConnType == DEV_CODE)
            m_radioDev.setChecked(true);
        else if (m_selectedConnType == LIVE_CODE)
            m_radioLive.setChecked(true);

        builder.setView(eggPopup);
        builder.setPositiveButton("Submit", m_submitClick);
        // A null listener on Cancel just closes the dialog without changing anything.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
