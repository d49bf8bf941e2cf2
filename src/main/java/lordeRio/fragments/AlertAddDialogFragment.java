/*
 * Collects an alert subscription for the search passed in the fragment arguments and posts it to
 * the alerts service with the user's bearer token. onCreateView must run first: it reads the
 * criteria from the "m_criteria" argument and binds the widgets that subscribe() later reads and
 * validates. The OK button calls subscribe(). On HTTP 200, its asynchronous callback opens the
 * success dialog. Any other response or failure shows a toast or snackbar while the dialog is
 * still attached, then dismisses. The host activity must be a BaseScreen, since the token, toasts,
 * snackbars and fragment manager all come from it.
 */
package lordeRio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.SearchCriteria;
import lordeRio.models.criteria.SubscriptionCriteria;
import lordeRio.retrofitInterfaces.IRetrofitAlerts;
import lordeRio.screens.BaseScreen;
import lordeRio.tools.AnalyticsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a form with the email and phone to order a alert
 */
public class AlertAddDialogFragment extends DialogFragment {

    //region Variables

    //region Widgets

    private View m_view;

    private EditText m_etPhone;
    private EditText m_etEmail;

    /**
     * These wrappers display the validation errors. The email wrapper's visibility also decides
     * whether subscribe() checks the email at all.
     */
    private TextInputLayout m_tilPhone;
    private TextInputLayout m_tilEmail;

    private Button m_btnCancel;
    private Button m_btnOk;
    private TextView m_tvTitle;

    private ScrollView m_svScrollView;

    //endregion

    private SearchCriteria m_criteria;

    //endregion

    //region Constants

    private final int SEND_ALERT_TIME = 6;

    //endregion

    //region Constructors

    public AlertAddDialogFragment() {}

    //endregion

    //region Override methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must carry a SearchCriteria under "m_criteria". The title and the
        // subscription map are both built from it.
        Bundle args = getArguments();

        // Hide dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get search criteria
        m_criteria = (SearchCriteria) args.getSerializable("m_criteria");

        // Inflate widgets
        m_view = inflater.inflate(R.layout.activity_alerts_add_dialog_fragment, null, false);
        m_etPhone = (EditText) m_view.findViewById(R.id.aadf_etPhone);
        m_etEmail = (EditText) m_view.findViewById(R.id.aadf_etEmail);
        m_tilPhone = (TextInputLayout) m_view.findViewById(R.id.aadf_tilPhone);
        m_tilEmail = (TextInputLayout) m_view.findViewById(R.id.aadf_tilEmail);
        m_btnCancel = (Button) m_view.findViewById(R.id.aadf_btnCancel);
        m_btnOk = (Button) m_view.findViewById(R.id.aadf_btnOk);
        m_tvTitle = (TextView) m_view.findViewById(R.id.aadf_tvTitle);
        m_svScrollView = (ScrollView)m_view.findViewById(R.id.aadf_svScrollView);

        // Add listeners to widgets
        m_btnCancel.setOnClickListener(m_btnCancelOnClickListener);
        m_btnOk.setOnClickListener(m_btnOkOnClickListener);

        // Load fonts
        Typeface m_RobotoMedium = Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Medium.ttf");
        // One Roboto Medium typeface, loaded from the app assets, is shared by the title and both
        // buttons.
        m_tvTitle.setTypeface(m_RobotoMedium);
        m_btnCancel.setTypeface(m_RobotoMedium);
        m_btnOk.setTypeface(m_RobotoMedium);

        // getKeyword() must not be null. A non-empty keyword is appended after one space, e.g.
        // keyword "flat" gives the keyword title string followed by " flat". An empty keyword
        // shows the plain title.
        if(!m_criteria.getKeyword().isEmpty()) {
            m_tvTitle.setText(getString(R.string.alert_add_dialog_title_with_keyword) + " " + m_criteria.getKeyword());
        } else {
            m_tvTitle.setText(getString(R.string.alert_add_dialog_title));
        }

        // The email field is made visible only when the host screen reports no logged-in user.
        // subscribe() validates the email only while this wrapper is visible.
        if(!((BaseScreen) getActivity()).isUserLoggedIn())
            m_tilEmail.setVisibility(View.VISIBLE);

        return m_view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return super.onCreateDialog(savedInstanceState);
    }

    //endregion

    //region Private methods

    /**
     * Subscribe alert after check it to get it to the server
     */
    private void subscribe()
    {
        // Created before validation because its validateEmail method checks the typed address.
        SubscriptionCriteria criteria = new SubscriptionCriteria();
        // Starts true, so when the email wrapper is not visible the request is sent without any
        // check.
        Boolean valid = true;

        if(m_tilEmail.getVisibility() == View.VISIBLE)
        {
            // There are three outcomes. An empty field gets the required-field error and the
            // focus. A malformed address gets the invalid-email error without moving focus. A
            // valid address is stored and its error cleared.
            if(m_etEmail.getText().toString().isEmpty())
            {
                valid = false;
                m_tilEmail.setError(getString(R.string.err_required_field));
                m_etEmail.requestFocus();
            }
            else if(!criteria.validateEmail(m_etEmail.getText().toString()))
            {
                valid = false;
                m_tilEmail.setError(getString(R.string.err_invalid_email_field));
            }
            else
            {
                criteria.setEmail(m_etEmail.getText().toString());
                // Removes an error left by an earlier failed attempt, so a corrected address no
                // longer shows it.
                m_tilEmail.setErrorEnabled(false);
            }
        }

        if(valid)
        {
            // Fill the subscription criteria
            criteria.setEmail(m_etEmail.getText().toString());
            // The subscriptions sent to the server are derived from the search criteria received
            // in the arguments.
            criteria.setSubscriptions(m_criteria.toSubscriptionMap());
            // The header value is "Bearer " followed by the token that the host screen returns.
            String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

            // Instance the lorderioService
            IRetrofitAlerts lorderioService = Settings.getRetrofit().create(IRetrofitAlerts.class);
            // enqueue below runs the call asynchronously, so subscribe() returns at once. The
            // callback may run after this dialog has been detached.
            Call<Void> addResults = lorderioService.addAlert(bearer, criteria);

            // Execute query
            addResults.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // The activity is read once here. Each UI step below checks both isAdded() and
                    // a non-null activity, because the fragment may have left its host while the
                    // request was in flight.
                    Activity activity = getActivity();

                    // isSuccessful() accepts any 2xx code, but only exactly 200 counts as success.
                    // For example, 201 or 204 falls into the else branch and is reported as an
                    // error.
                    if (response.isSuccessful()) {
                        // Get query results
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            // showSuccess() dismisses this dialog itself after opening the success
                            // dialog; a detached dialog has no activity to open it in.
                            if (AlertAddDialogFragment.this.isAdded() && activity != null)
                                showSuccess();
                        } else {
                            // A 2xx code other than 200 is logged to analytics as an alert error
                            // before the toast is shown.
                            if (AlertAddDialogFragment.this.isAdded() && activity != null) {
                                Application application = (Application) activity.getApplication();
                                AnalyticsUtils.sendAction(application, "AlertAddDialogFragment", "SearchResults.Tap.Alert.Error");

                                ((BaseScreen) getActivity()).showToast("There was an error subscribing your alert", null);
                            }

                            // Closes the form whether or not the toast could be shown.
                            dismiss();
                        }
                    } else {
                        // A non-2xx response only shows the toast, with no analytics event.
                        if(AlertAddDialogFragment.this.isAdded() && activity != null)
                            ((BaseScreen) getActivity()).showToast("There was an error subscribing your alert", null);
                        dismiss();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Activity activity = getActivity();

                    if(AlertAddDialogFragment.this.isAdded() && activity != null) {
                        // A refused connection or an unknown host is reported as no network
                        // available. Any other throwable shows the generic error snackbar.
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showConnectionError();
                        else
                            showGenericError();
                    }

                    dismiss();
                }
            });
        }
    }

    /**
     * Show a dialog with the subscription results
     */
    private void showSuccess()
    {
        // Reads the activity for both analytics and the fragment manager, so it must run while
        // attached. The response callback checks this before calling it.
        AnalyticsUtils.sendAction((Application)getActivity().getApplication(), "AlertAddDialogFragment", "SearchResults.Tap.Alert.Success");

        AlertAddSuccessDialogFragment dialog = new AlertAddSuccessDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        // The success dialog is shown through the host BaseScreen's fragment manager under the tag
        // "alert_add_dialog". It is opened before this dialog dismisses itself.
        dialog.show(((BaseScreen)getActivity()).fragmentManager, "alert_add_dialog");

        dismiss();
    }

    private void showConnectionError()
    {
        ((BaseScreen)getActivity()).showSnackbar(getString(R.string.network_not_available));
    }

    private void showGenericError()
    {
        ((BaseScreen)getActivity()).showSnackbar(getString(R.string.an_error_has_occurred));
    }

    //endregion

    //region Actions

    /**
     * Accept the creation of the alert
     */
    private View.OnClickListener m_btnOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            subscribe();
        }
    };

    /**
     * Hide keyboard when touch
     */
    private View.OnTouchListener m_hideKeyboardOnTouchListener = new View.OnTouchListener() {
        // On touch-down, hides the soft keyboard. On release, forwards a click. It returns true,
        // so the touch is consumed by this listener.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    try {
                        // getCurrentFocus() returns null when no view has focus. The catch then
                        // falls back to a newly created View's window token with HIDE_NOT_ALWAYS.
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        imm.hideSoftInputFromWindow(new View(getActivity()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    break;
                }
                case MotionEvent.ACTION_UP:
                    // The up event is consumed here, so performClick() keeps the view's click
                    // behaviour running.
                    view.performClick();
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Cancel the order
     */
    private View.OnClickListener m_btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling logs a cancel analytics event and closes the form without sending any
            // request.
            Application application = (Application)getActivity().getApplication();
            AnalyticsUtils.sendAction(application, "AlertAddDialogFragment", "SearchResults.Tap.Alert.Cancel");

            dismiss();
        }
    };

    //endregion
}
