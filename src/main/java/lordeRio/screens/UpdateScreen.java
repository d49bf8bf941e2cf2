/*
 * Shows the prompt to move to a newer app build, using a serialized Version read from the
 * launching Intent's "version" extra. onCreate binds the four views first and only then fills
 * them, because populateScreen writes text and listeners into those fields. The primary button
 * opens the store listing. The secondary button either closes this screen or ends the process,
 * depending on whether the update is forced.
 */
package lordeRio.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lordeRio.application.R;
import lordeRio.models.Version;

public class UpdateScreen extends BaseScreen {
	private TextView m_tvPrimaryMsg, m_tvSecondaryMsg;
	private Button m_btnPrimary, m_btnSecondary;
	private Version m_version;
	
	View.OnClickListener m_updateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String appPackageName = getPackageName();
			try {
				// Tries the store app's market scheme first. When no activity can handle it,
				// ActivityNotFoundException falls back to the web listing for the same package id.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		}
	};

	View.OnClickListener m_updateLaterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finishing only this screen lets the rest of the app keep running.
			finish();
		}
	};

	View.OnClickListener m_leaveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ends the whole process rather than one activity, so no screen beneath this one stays
			// usable.
			System.exit(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_screen);

		// Views must be bound before populateScreen, which sets their text and listeners.
		instantiateScreen();
		populateScreen();
	}
		
	private void populateScreen() {
		// When the Intent carries no extras, this method sets no text and attaches no click
		// listeners.
		Bundle extras = getIntent().getExtras();
		try {
			// Reads the installed versionName and versionCode; flag 0 asks for no extra package
			// details. If the lookup fails, the stack trace is printed and the screen is left
			// unfilled.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			if (extras != null) {
				if(extras.containsKey("version"))
					m_version = (Version) extras.getSerializable("version");
					
				// Blocks the app only when the update is forced and this install differs from the
				// target. A differing version name counts, and so does a lower build, e.g.
				// installed build 40 against target 42. Extras without a version offer the update
				// without forcing it.
				if(m_version != null && m_version.getForceUpdate() && (!pInfo.versionName.equals(m_version.getToVersionName()) || pInfo.versionCode < m_version.getToBuildNumber())) {
					m_tvPrimaryMsg.setText("Your Junk Mail App is outdated");
					m_tvSecondaryMsg.setText("You won't be able to use the App unless it's up to date.");
					m_btnPrimary.setText("Update Now");
					m_btnSecondary.setText("Leave");
					
					m_btnSecondary.setOnClickListener(m_leaveClick);
				}
				else {
					m_tvPrimaryMsg.setText("Your Junk Mail App is outdated");
					m_tvSecondaryMsg.setText("Update to the new version now for a better experience.");
					m_btnPrimary.setText("Update Now");
					m_btnSecondary.setText("Update Later");
					
					m_btnSecondary.setOnClickListener(m_updateLaterClick);
				}
					
				// Both cases share the store-opening action on the primary button.
				m_btnPrimary.setOnClickListener(m_updateClick);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void instantiateScreen() {
		m_tvPrimaryMsg = (TextView) findViewById(R.id.us_tvAppOutdated);
		m_tvSecondaryMsg = (TextView) findViewById(R.id.us_tvMessage);
		m_btnPrimary = (Button) findViewById(R.id.us_btnUpdate);
		m_btnSecondary = (Button) findViewById(R.id.us_btnLater);
	}
}
