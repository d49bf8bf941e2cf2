/*
 * Shows the message after an advert is posted, with a feedback button and a dismiss button.
 * onCreate reads the posted advert and whether it was new or edited from the intent extras,
 * records an analytics event, and binds the views. Feedback opens a dialog given the advert id and
 * mode, and dismiss or back both go through leaveScreen, which opens the home screen when an
 * advert is known and the search screen otherwise, then closes this one.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.fragments.FeedbackOptionsDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.enums.AdvertModeEnum;
import lordeRio.tools.AnalyticsUtils;

public class PostAdvertSuccessScreen extends BaseScreen {
    //BUTTONS
    private ImageButton m_ibDismiss;
    private Button m_bFeedback;

    //DATA
    private Advert m_advert;
    private AdvertModeEnum m_mode;

    //TEXT VIEW
    private TextView m_tvMessage;
    ///ON CLICK'S
    private View.OnClickListener m_bFeedbackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFeedback();
        }
    };

    private View.OnClickListener m_ibDismissOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leaveScreen();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        //GOOGLE ANALYTICS
        AnalyticsUtils.sendAction((Application) getApplication(), "PostAdvertSuccessScreen", "PostAd.Screen.Success");

        Bundle extras =  getIntent().getExtras();
        //set the advert that was posted
        m_advert = (Advert)extras.getSerializable("advert");

        //set whether the advert was created new or edited an existing advert
        m_mode = (AdvertModeEnum)extras.getSerializable("advert_state");

        setContentView(R.layout.activity_post_advert_success_screen);

        //LOAD COMPONENTS
        m_ibDismiss = (ImageButton)findViewById(R.id.pass_ibDismiss);
        m_bFeedback = (Button)findViewById(R.id.pass_bFeedback);
        m_tvMessage = (TextView)findViewById(R.id.pass_tvMessage);

        fragmentManager = getSupportFragmentManager();

        //ATTACH ONCLICKS
        m_bFeedback.setOnClickListener(m_bFeedbackOnClickListener);
        m_ibDismiss.setOnClickListener(m_ibDismissOnClickListener);

        //MESSAGE TEXT
        m_tvMessage.setText(getText(R.string.successfully_created_advert));
    }

    private void showFeedback() {
        FeedbackOptionsDialogFragment newFragment = new FeedbackOptionsDialogFragment();
        newFragment.setStyle(FeedbackOptionsDialogFragment.STYLE_NORMAL, R.style.CustomDialogTransparent);

        // Without an advert the dialog still opens, but with no advert id or mode set.
        if (m_advert != null) {
            //INTERNAL FUNCTIONALITY OF FEEDBACK SCREEN
            newFragment.setAdvertId(m_advert.getId());
            newFragment.setAdvertMode(m_mode);
        }

        newFragment.show(fragmentManager, "feedback_options_dialog_dialog");
    }

    @Override
    public void onBackPressed() {
        leaveScreen();
    }

    /**
     * Clear-top with new-task puts the chosen screen at the top of the task and removes the
     * screens above it, and finish then closes this one so back does not return here.
     */
    private void leaveScreen() {
        Intent i;

        if (m_advert != null) {
            AnalyticsUtils.sendAction((Application) getApplication(), "PostAdvertSuccessScreen", "PostAd.View.AdDetails");

            i = new Intent(this, HomeScreen.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            i = new Intent(this, SearchScreen.class);
        }

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);
        finish();
    }
}
