/*
 * Confirms that an alert was created and offers two actions. The dismiss icon closes this dialog.
 * The feedback button opens the feedback options dialog and then closes this one. Both listeners
 * are attached in onCreateView, and the feedback path needs the host activity to be a BaseScreen,
 * whose fragment manager shows the next dialog.
 */
package lordeRio.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import lordeRio.application.R;
import lordeRio.screens.BaseScreen;

public class AlertAddSuccessDialogFragment extends DialogFragment
{
    //region Variables

    //region Widgets

    private View m_view;
    private ImageButton m_ibDismiss;
    private Button m_bFeedback;

    //endregion

    //endregion

    //region Override methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hide dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Each view creation inflates a new layout and rebinds both buttons to their listeners.
        m_view = inflater.inflate(R.layout.activity_alerts_add_success_dialog_fragment, null, false);

        m_ibDismiss = (ImageButton) m_view.findViewById(R.id.aasdf_ibDismiss);
        m_bFeedback = (Button) m_view.findViewById(R.id.aasdf_bFeedback);

        m_ibDismiss.setOnClickListener(m_ibDismissOnClickListener);
        m_bFeedback.setOnClickListener(m_bFeedbackOnClickListener);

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
     * Shows a dialog with the feedback options
     */
    private void showFeedback()
    {
        FeedbackOptionsDialogFragment dialog = new FeedbackOptionsDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogTransparent);
        // No advert id or mode is set on the feedback dialog, so its unhappy option opens the
        // feedback screen with an empty advert id. The dialog uses the transparent style.
        dialog.show(((BaseScreen) getActivity()).fragmentManager, "feedback_options_dialog_dialog");
    }

    //endregion

    //region Actions

    /**
     * Closes the dialog
     */
    private View.OnClickListener m_ibDismissOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Shows feedback dialog
     */
    private View.OnClickListener m_bFeedbackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The feedback dialog is shown before this one is dismissed, because showFeedback()
            // reads the host activity for its fragment manager.
            showFeedback();
            dismiss();
        }
    };

    //endregion
}
