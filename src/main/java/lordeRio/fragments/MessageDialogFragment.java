/*
 * Shows a dialog form that lets the user send a message about an advert, which is passed in the
 * fragment arguments under "advert". onCreateView inflates the form and wires the two buttons, and
 * onCreateDialog restyles the platform title. The OK button runs sendMessage, which validates the
 * fields, posts a ContactCriteria through Retrofit and reports the outcome with a toast and an
 * analytics action. When validation fails, m_topRequired carries the topmost failing field into
 * scrollToTopError, which scrolls the form to that field. The Retrofit callbacks can arrive after
 * the fragment is detached, so they check isAdded or getActivity before using the activity.
 */
package lordeRio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.criteria.ContactCriteria;
import lordeRio.retrofitInterfaces.IRetrofitMessage;
import lordeRio.retrofitResults.BasicResult;
import lordeRio.screens.BaseScreen;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.SignifiMediaService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageDialogFragment extends DialogFragment {

    private Button m_btnCancel, m_btnOk;
    private EditText m_etContactEmail, m_etMessage, m_etContactNumber, m_etContactName;
    private ScrollView m_svFormContainer;
    private Advert m_advert;
    /**
     * Inflated form root, kept so scrollToTopError can look up field positions after onCreateView
     * has returned.
     */
    private View m_view;
    /**
     * Code of the topmost field that failed in the last sendMessage call: 0 none, 1 email, 2 phone
     * number, 3 message. scrollToTopError switches on exactly these values.
     */
    private int m_topRequired;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle holding a Serializable Advert
        // under "advert". Without one, getArguments or the m_advert use below throws a
        // NullPointerException.
        m_advert = (Advert) getArguments().getSerializable("advert");
        // Inflated with a null root, so no parent layout params are applied to the form's root
        // view.
        m_view = inflater.inflate(R.layout.activity_message_dialog_fragment, null, false);
        m_etContactEmail = (EditText) m_view.findViewById(R.id.gaps_etContactEmail);
        m_etMessage = (EditText) m_view.findViewById(R.id.gaps_etMessage);
        m_etContactNumber = (EditText) m_view.findViewById(R.id.gaps_etContactNumber);
        m_etContactName = (EditText) m_view.findViewById(R.id.gaps_etContactName);
        m_btnCancel = (Button) m_view.findViewById(R.id.gaps_btnCancel);
        m_btnOk = (Button) m_view.findViewById(R.id.gaps_btnOk);
        m_svFormContainer = (ScrollView) m_view.findViewById(R.id.gaps_svFomContainer);

        m_btnCancel.setOnClickListener(m_btnCancelOnClickListener);
        m_btnOk.setOnClickListener(m_btnOkOnClickListener);

        if (m_advert.getEmail() != null && m_advert.getEmail().length() > 0 && !m_advert.getEmail().equals("support@mailbox.example")) {
            Locale locale = new Locale("en");
        }
        return m_view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.message_advertiser_dialog_title));

        // getIdentifier looks up the platform's own title view id at runtime and returns 0 when
        // the theme has none. The null check below skips the styling in that case.
        int titleId = getResources().getIdentifier("title", "id", "android");
        View title = dialog.findViewById(titleId);

        if (title != null) {
            TextView formattedTitle = (TextView) title;
            title.setBackgroundColor(getResources().getColor(R.color.light_gray));

            DisplayMetrics metrics = new DisplayMetrics();

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            // Low, medium and high density screens get sixteen_sp. Every other density, such as
            // xhdpi and above, gets twelve_sp plus raw-pixel padding: 30 at the bottom and 20 on
            // the other sides.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                    formattedTitle.setTextSize(getResources().getDimension(R.dimen.sixteen_sp));
                    break;
                default:
                    formattedTitle.setTextSize(getResources().getDimension(R.dimen.twelve_sp));
                    title.setPadding(20, 20, 20, 30);
                    break;
            }

            // The font is loaded from the app's assets folder again each time the dialog is
            // created.
            formattedTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Roboto-Medium.ttf"));
        }

        // The same runtime lookup for the divider under the title, recoloured to match the title
        // background.
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }

        return dialog;
    }

    private View.OnClickListener m_btnOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMessage();
        }
    };

    private View.OnClickListener m_btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void sendMessage(){

        Boolean valid = true;
        ContactCriteria criteria = new ContactCriteria();

        // Reset so each call starts with no failing field. The checks run top to bottom and each
        // only lowers the code, so the first failure wins. For example, a valid email, a bad phone
        // number and an empty message set 2 at the phone check. The message check then leaves it
        // at 2, because 2 > 3 is false.
        m_topRequired = 0;

        if (m_etContactEmail.getText().toString().isEmpty()) {
            m_etContactEmail.setError(getString(R.string.err_required_field));
            valid = false;
            if(m_topRequired == 0 || m_topRequired > 1){
                m_topRequired = 1;
            }
        }else if (!criteria.validateEmail(m_etContactEmail.getText().toString())) {
            m_etContactEmail.setError(getString(R.string.err_invalid_email_field));
            valid = false;
            if(m_topRequired == 0 || m_topRequired > 1){
                m_topRequired = 1;
            }
        } else {
            // Clears an error left on the field by an earlier attempt.
            m_etContactEmail.setError(null);
        }

        // The phone number is optional: an empty field passes, and only non-empty text goes
        // through the static validatePhoneNumber.
        if (!m_etContactNumber.getText().toString().isEmpty()
                && !ContactCriteria.validatePhoneNumber(m_etContactNumber.getText().toString())) {
            m_etContactNumber.setError(getString(R.string.err_invalid_telephone_field));
            valid = false;
            if(m_topRequired == 0 || m_topRequired > 2){
                m_topRequired = 2;
            }
        } else {
            m_etContactNumber.setError(null);
        }

        if (m_etMessage.getText().toString().isEmpty()) {
            m_etMessage.setError(getString(R.string.err_required_field));
            valid = false;
            if(m_topRequired == 0 || m_topRequired > 3){
                m_topRequired = 3;
            }
        }else {
            m_etMessage.setError(null);
        }

        // Sends only when all three checks passed. The name field is never validated and is sent
        // as typed, possibly empty.
        if(valid){
            criteria.setEmail(m_etContactEmail.getText().toString());
            criteria.setMessage(m_etMessage.getText().toString());
            criteria.setPhone(m_etContactNumber.getText().toString());
            criteria.setName(m_etContactName.getText().toString());
            criteria.setAdvertId(m_advert.getId());

            // Started with the advert id before the message request, whatever the request's
            // outcome turns out to be.
            new SignifiMediaService(getActivity()).execute(m_advert.getId());

            IRetrofitMessage advertService = Settings.getRetrofit().create(IRetrofitMessage.class);
            Call<BasicResult> sendMessage = advertService.sendReply(criteria);

            // enqueue runs the request off the main thread and delivers onResponse or onFailure
            // later. By then the dialog may have been dismissed or the activity destroyed.
            sendMessage.enqueue(new Callback<BasicResult>() {
                @Override
                public void onResponse(Call<BasicResult> call, Response<BasicResult> response) {

                    Activity activity = getActivity();

                    if (response.isSuccessful()) {

                        // Only status 200 counts as success. Another 2xx code, such as 201 or 204,
                        // falls into the failure branch.
                        if(response.code() == 200){
                            // Success analytics, the toast and dismissal all need an attached
                            // fragment with an activity. Otherwise the whole success handling is
                            // skipped.
                            if(isAdded() && activity != null) {

                                AnalyticsUtils.sendAction((Application) getActivity().getApplication(), MessageDialogFragment.class.getSimpleName(), "AdDetail.Tap.MessageSeller.Success");

                                ((BaseScreen) getActivity()).showToast(getString(R.string.message_successfuly_sent), null);

                                dismiss();
                            }
                        }else {

                            // Failure analytics needs only the activity, so it is recorded even
                            // when the fragment is detached. The toast additionally requires
                            // isAdded.
                            if (activity != null) {
                                AnalyticsUtils.sendAction((Application) activity.getApplication(), MessageDialogFragment.class.getSimpleName(), "AdDetail.Tap.MessageSeller.Fail");
                            }

                            if(isAdded() && activity != null) {
                                ((BaseScreen) getActivity()).showToast(getString(R.string.message_send_error), null);
                            }
                        }
                    } else {
                        if (activity != null) {
                            AnalyticsUtils.sendAction((Application) activity.getApplication(), MessageDialogFragment.class.getSimpleName(), "AdDetail.Tap.MessageSeller.Fail");
                        }

                        if(isAdded() && activity != null) {
                            ((BaseScreen) getActivity()).showToast(getString(R.string.message_send_error), null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BasicResult> call, Throwable t) {

                    Activity activity = getActivity();

                    // Unlike onResponse, this failure path sends analytics only while the fragment
                    // is attached.
                    if (isAdded() && activity != null) {

                        AnalyticsUtils.sendAction((Application) getActivity().getApplication(), MessageDialogFragment.class.getSimpleName(), "AdDetail.Tap.MessageSeller.Fail");

                        if(t instanceof ConnectException || t instanceof UnknownHostException){
                            ((BaseScreen) getActivity()).showToast(getString(R.string.message_send_error), null);
                        }else{
                            ((BaseScreen) getActivity()).showToast(getString(R.string.message_send_error), null);
                        }
                    }
                }
            });
        }else{
            // Reached only when validation failed, so m_topRequired is 1, 2 or 3 here.
            scrollToTopError(m_topRequired);
        }
    }

    private final void scrollToTopError(final int errorCode) {
        // Handler() binds to the calling thread's Looper, the main thread here. The scroll
        // therefore runs after the current click handling and the setError calls above have
        // finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                switch (errorCode){

                    case 1:
                        // getTop is the field's offset within its parent, used as the scroll
                        // target so the field lands at the top of the ScrollView. Focusing the
                        // field then lets its error be shown.
                        int topEmail = m_view.findViewById(R.id.gaps_etContactEmail).getTop();
                        m_svFormContainer.scrollTo(0,topEmail);
                        m_etContactEmail.requestFocus();
                        break;
                    case 2:
                        int topPhone = m_view.findViewById(R.id.gaps_etContactNumber).getTop();
                        m_svFormContainer.scrollTo(0,topPhone);
                        m_etContactNumber.requestFocus();
                        break;
                    case 3:
                        int topMessage = m_view.findViewById(R.id.gaps_etMessage).getTop();
                        m_svFormContainer.scrollTo(0,topMessage);
                        m_etMessage.requestFocus();
                        break;
                    // Code 0 means no field failed, so nothing scrolls.
                    default:
                        break;
                }
            }
        });
    }
}
