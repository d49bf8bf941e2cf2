/*
 * Confirms a Google sign-in by showing the current user's email. The dismiss button opens
 * HomeScreen and finishes this screen, so Back does not return here. The sign-out link passes
 * "LoginScreen" and a bundle with relogin set to true to the base logout.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lordeRio.application.R;
import lordeRio.models.User;

public class GoogleLoginSuccessScreen extends BaseScreen
{
	private Button m_ibDismiss;
	private TextView m_tvSignOut;
	private TextView m_tvEmailAddress;
	
    @Override
    public void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        
        // The user is expected to be non-null here, because its email fills the text view without
        // a check.
        User user = getCurrentUser();
        
        setContentView(R.layout.activity_google_login_success_screen);
        
        m_ibDismiss = (Button)findViewById(R.id.glss_ibDismiss);
        m_tvSignOut = (TextView)findViewById(R.id.glss_tvSignOut);
        m_tvEmailAddress = (TextView)findViewById(R.id.glss_tvEmailAddress);
        
        m_ibDismiss.setOnClickListener(m_ibDismissOnClickListener);
        m_tvSignOut.setOnClickListener(m_tvSignOutOnClickListener);
        
        m_tvEmailAddress.setText(user.getEmail());
    }
    
    private View.OnClickListener m_ibDismissOnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	Intent i = new Intent(GoogleLoginSuccessScreen.this, HomeScreen.class);
    		startActivity(i);
    		
    		GoogleLoginSuccessScreen.this.finish();
        }
    };

    private View.OnClickListener m_tvSignOutOnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	Bundle bundle = new Bundle();
    		// The relogin flag travels with the target screen name to logout, which decides how it
    		// is used.
    		bundle.putBoolean("relogin", true);   		
        	
        	logout("LoginScreen", bundle);
        }
    };
}
