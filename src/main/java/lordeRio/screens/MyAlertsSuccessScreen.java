/*
 * Confirmation screen shown after an alert is added. The dismiss button opens the alerts list and
 * closes this screen. The feedback button opens FeedbackOptionsDialogFragment as a transparent
 * dialog through the fragment manager stored in onCreate.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import lordeRio.application.R;
import lordeRio.fragments.FeedbackOptionsDialogFragment;

public class MyAlertsSuccessScreen extends BaseScreen {

  private Button m_bFeedback;
  private ImageButton m_ibDismiss;

  private View.OnClickListener m_bFeedbackOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showFeedback();
    }
  };

  private View.OnClickListener m_ibDismissOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(MyAlertsSuccessScreen.this, MyAlertsListScreen.class);
      startActivity(i);
      // Finishing after starting the list removes this screen from the back stack, so pressing
      // Back from the list does not return here.
      MyAlertsSuccessScreen.this.finish();
    }
  };

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_my_alerts_add_success_screen);

    m_ibDismiss = (ImageButton) findViewById(R.id.maass_ibDismiss);
    m_bFeedback = (Button) findViewById(R.id.maass_bFeedback);

    m_ibDismiss.setOnClickListener(m_ibDismissOnClickListener);
    m_bFeedback.setOnClickListener(m_bFeedbackOnClickListener);

    // showFeedback reads this field, so it must be set before the feedback button can be clicked.
    fragmentManager = getSupportFragmentManager();
  }

  private void showFeedback() {
    FeedbackOptionsDialogFragment dialog = new FeedbackOptionsDialogFragment();
    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogTransparent);
    dialog.show(fragmentManager, "feedback_options_dialog_dialog");
  }
}
