/*
 * Shows a dialog where the user picks a reason from a spinner, enters an email address and an
 * optional message, and reports an advert to the server. onCreateView reads the current user from
 * the hosting BaseScreen and the advert from the "advert" argument, then fills the spinner. The OK
 * button runs reportAdvert, which validates every field and, only if all pass, sends an
 * asynchronous Retrofit request. The callback shows a toast through the BaseScreen and closes the
 * dialog on success. The host activity must be a BaseScreen, and the arguments must hold a
 * serialized Advert under "advert".
 */
package lordeRio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.User;
import lordeRio.models.criteria.ReportCriteria;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.screens.BaseScreen;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Report A Scam Fragment
 */
public class ReportScamDialogFragment extends DialogFragment {

	/**
	 * Spinner position 0 is the "select an issue" prompt, so any position at or below it counts as
	 * no choice; this includes -1 from a failed lookup.
	 */
	private static final int FLAG_SELECT = 0;
	/**
	 * Position 5 is the sixth entry added below, the complaint reason, and choosing it makes the
	 * message field mandatory.
	 */
	private static final int FLAG_COMPLAINT = 5;
	private View m_view;
	private Spinner m_spFlag;
	private EditText m_etEmail;
	private TextView m_tvEmail;
	private EditText m_etMessage;
	private Button m_btnCancel;
	private Button m_btnOk;
	private Advert m_advert;
	private User m_user;
	private ArrayList<String> m_flags;
	private ArrayAdapter<String> m_spinnerArrayAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The cast throws ClassCastException unless the host activity is a BaseScreen.
		m_user = ((BaseScreen) getActivity()).getCurrentUser();
		// getArguments() must be non-null and hold an Advert under "advert", because its id is
		// sent with the report.
		m_advert = (Advert) getArguments().getSerializable("advert");

		m_view = inflater.inflate(R.layout.activity_report_scam_dialog_fragment, null, false);



		m_spFlag = (Spinner) m_view.findViewById(R.id.rsdf_spFlag);
		m_etEmail = (EditText) m_view.findViewById(R.id.rsdf_etEmail);
		m_tvEmail = (TextView) m_view.findViewById(R.id.rsdf_tvEmail);
		m_etMessage = (EditText) m_view.findViewById(R.id.rsdf_etMessage);
		m_btnCancel = (Button) m_view.findViewById(R.id.rsdf_btnCancel);
		m_btnOk = (Button) m_view.findViewById(R.id.rsdf_btnOk);

		m_btnCancel.setOnClickListener(m_btnCancelOnClickListener);
		m_btnOk.setOnClickListener(m_btnOkOnClickListener);

		m_flags = new ArrayList<String>();

		// The order of these adds fixes the spinner positions that FLAG_SELECT and FLAG_COMPLAINT
		// depend on; inserting an entry shifts them.
		m_flags.add(getString(R.string.report_scam_select_issue));
		m_flags.add(getString(R.string.report_scam_select_scam));
		m_flags.add(getString(R.string.report_scam_select_inappropriate));
		m_flags.add(getString(R.string.report_scam_select_incorrect));
		m_flags.add(getString(R.string.report_scam_select_sold));
		m_flags.add(getString(R.string.report_scam_select_complaint));

		// The adapter is backed by m_flags, which lets reportAdvert map the selected label back to
		// its index with getPosition.
		m_spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, m_flags);
		m_spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spFlag.setAdapter(m_spinnerArrayAdapter);

		return m_view;
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The title is set on the dialog that super builds, so it shows only when the fragment is
		// displayed as a dialog.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getString(R.string.report_scam_dialog_title));
		return dialog;
	}






	private View.OnClickListener m_btnOkOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reportAdvert();
		}
	};




	private View.OnClickListener m_btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReportScamDialogFragment.this.dismiss();
		}
	};




	/**
	 * Checks the reason, the email and, for complaints, the message in that order without
	 * returning early, so every invalid field gets its error at once; focus ends on the last
	 * failing field because each requestFocus overrides the one before it.
	 */
	private void reportAdvert() {

		ReportCriteria criteria = new ReportCriteria();
		Boolean valid = true;
		// getPosition returns the first entry equal to the selected text, so the index follows the
		// order of m_flags.
		int flag = m_spinnerArrayAdapter.getPosition(m_spFlag.getSelectedItem().toString());
		// The cast relies on simple_spinner_item being a TextView; the prompt's text is replaced
		// by a red error message until another item is chosen.
		TextView flagErrorText = (TextView) m_spFlag.getSelectedView();
		String email = "";

		if(flag <= FLAG_SELECT){
			flagErrorText.setError("");
			flagErrorText.setTextColor(Color.RED);
			flagErrorText.setText(getString(R.string.err_select_an_issue));
			m_spFlag.requestFocus();
			valid = false;
		} else {
			flagErrorText.setError(null);
		}

		if(m_etEmail.getText().toString().isEmpty())
		{
			m_etEmail.setError(getString(R.string.err_invalid_email_field));
			m_etEmail.requestFocus();
			valid = false;
		}
		else if(!m_etEmail.getText().toString().isEmpty())
		{

			if(!criteria.validateEmail(m_etEmail.getText().toString()))
			{
				m_etEmail.setError(getString(R.string.err_invalid_email_field));
				m_etEmail.requestFocus();
				valid = false;
			}
			else
			{
				m_etEmail.setError(null);
				// Only an email that has passed validation is kept; otherwise it stays empty, but
				// valid is then false and nothing is sent.
				email = m_etEmail.getText().toString();
			}
		}
		else
		{
			m_etEmail.setError(null);
		}

		// For example, the "sold" reason at position 4 passes with an empty message, while the
		// complaint reason at position 5 does not.
		if(flag == FLAG_COMPLAINT){
			if(m_etMessage.getText().toString().isEmpty())
			{
				m_etMessage.setError(getString(R.string.err_required_field));
				m_etMessage.requestFocus();
				valid = false;
			}
			else
			{
				m_etMessage.setError(null);
			}
		}



		if(valid){
			criteria.setEmail(email);
			Map<String,String> map = new HashMap<>();
			// The message key is added only when text is present, and the reason is sent as the
			// displayed label rather than its index.
			if(!m_etMessage.getText().toString().isEmpty()){
				map.put("jma-message", m_etMessage.getText().toString());
			}
			map.put("jma-reason", m_spFlag.getSelectedItem().toString());


			IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
			Call<Void> sendMessage = advertService.reportAdvert(map, m_advert.getId(), criteria);
			sendMessage.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					// The response can arrive after the dialog has been dismissed, so each toast
					// is guarded by isAdded() and a non-null activity.
					Activity activity = getActivity();
					if(response.isSuccessful())
					{
						// isSuccessful() accepts any 2xx code, but only 200 counts as sent;
						// another 2xx code shows the problem toast and leaves the dialog open.
						if(response.code() == 200)
						{
							if (isAdded() && activity != null) {
								((BaseScreen) getActivity()).showToast(getString(R.string.report_successfuly_sent), null);
								dismiss();
							}
						}
						else
						{
							if(isAdded() && activity != null) {
								((BaseScreen) getActivity()).showToast("There was a problem reporting the advert", null);
							}
						}
					}
					else
					{
						if(isAdded() && activity != null) {
							((BaseScreen) getActivity()).showToast(getString(R.string.report_send_error), null);
						}
					}
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					Activity activity = getActivity();
					// On a network failure the dialog stays open, so the user can press OK again.
					if(isAdded() && activity != null) {
						if (t instanceof ConnectException || t instanceof UnknownHostException) {
							((BaseScreen) getActivity()).showToast(getString(R.string.report_send_error), null);
						} else {
							((BaseScreen) getActivity()).showToast(getString(R.string.report_send_error), null);
						}
					}
				}
			});
		}

	}

}
