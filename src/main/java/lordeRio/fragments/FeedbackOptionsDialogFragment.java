package lordeRio.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import lordeRio.application.R;
import lordeRio.models.enums.AdvertModeEnum;
import lordeRio.screens.FeedbackScreen;

/**
 * This dialog offers two choices. Happy opens the store listing, and unhappy opens FeedbackScreen.
 */
public class FeedbackOptionsDialogFragment extends DialogFragment
{
    //region Variables

    //region Widgets

    private View m_view;
    private LinearLayout m_llHappy;
    private LinearLayout m_llUnhappy;

    //endregion

    private String m_advertId;

    private AdvertModeEnum m_mode;

    //endregion

    //region Override methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hide dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_view = inflater.inflate(R.layout.activity_feedback_options_dialog_fragment, null, false);

        m_llHappy = (LinearLayout) m_view.findViewById(R.id.fodf_llHappy);
        m_llUnhappy = (LinearLayout) m_view.findViewById(R.id.fodf_llUnhappy);

        m_llUnhappy.setOnClickListener(m_llUnhappyOnClickListener);
        m_llHappy.setOnClickListener(m_llHappyOnClickListener);

        return m_view;
    }

    //endregion

    //region Private methods

    /**
     * Open market
     */
    private void goToMarket()
    {
        // The store URI is built from the running package name, so the listing matches the
        // installed build.
        Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);

        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older versions get the flag set
        // without it. NO_HISTORY keeps the store page out of the back stack once the user leaves
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent
                    .FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent
                    .FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Without an app for the market scheme, the web listing for the same package is opened
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }

        // The dialog closes after either launch attempt.
        dismiss();
    }

    /**
     * This is optional. When it is left null or empty, the feedback screen opens with an empty
     * advert id and the mode is ignored.
     */
    public void setAdvertId(String advertId)
    {
        this.m_advertId = advertId;
    }

    public void setAdvertMode(AdvertModeEnum mode)
    {
        this.m_mode = mode;
    }

    //endregion

    //region Actions

    /**
     * Shows market dialog
     */
    private View.OnClickListener m_llHappyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToMarket();
        }
    };

    /**
     * Shows the feedback form screen
     */
    private View.OnClickListener m_llUnhappyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), FeedbackScreen.class);
            Bundle args = new Bundle();

            // The mode is sent only together with a non-empty advert id; without one the advert id
            // is sent empty.
            args.putString("advert_id", "");
            if(m_advertId != null && !m_advertId.isEmpty()) {
                args.putString("advert_id", m_advertId);
                args.putSerializable("advert_state", m_mode);
            }
            i.putExtras(args);

            startActivity(i);
        }
    };

    //endregion
}
