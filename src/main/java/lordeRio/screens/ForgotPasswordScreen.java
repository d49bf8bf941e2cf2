/*
 * Lets a user ask for a password reset by email. onCreate binds the email field and the reset
 * button, and the button's listener calls resetPassword. resetPassword shows a blocking progress
 * dialog and checks the email locally. Only when the email passes does it send an asynchronous
 * reset request through the Retrofit users service from Settings. The callback reports the outcome
 * with a toast or a base-class error message.
 */
package lordeRio.screens;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.ConnectException;
import java.net.UnknownHostException;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.retrofitResults.BasicResult;
import lordeRio.tools.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordScreen extends BaseScreen {

    private EditText m_etEmail;
    private Button m_btnResetPassword;
    
    /*
     * Use onCreate to create the UI
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call to base methode to help config the layout
        super.onCreate(savedInstanceState);
    	
        // Set content view for the current screen
        setContentView(R.layout.activity_forgot_password_screen);
        	    
        m_etEmail = (EditText)findViewById(R.id.fps_etEmail);
        m_btnResetPassword = (Button)findViewById(R.id.fps_btnLogin);
        
        // Add click listener for reset button.
        m_btnResetPassword.setOnClickListener(m_btnResetPasswordOnClickListener);
        
        // Setup toolbar.
        initializeToolBar();
    }
    
    /*
     * This method will create toolbar elements
     */
    private void initializeToolBar()
    {
        // App toolbar
        m_toolbar = (Toolbar)findViewById(R.id.app_toolbar);
        setSupportActionBar(m_toolbar);
        
        // The cast assumes the toolbar sits directly inside an AppBarLayout, otherwise it throws
        // ClassCastException. Setting the scroll flags to 0 keeps the toolbar fixed instead of
        // scrolling away with the content.
        AppBarLayout.LayoutParams params =(AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        params.setScrollFlags(0);
        
        // Check that the ActionBar is not null
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar should have produced an action bar, so a null here means the layout
        // is wrong, and failing early avoids a NullPointerException on the calls below.
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        
        // Show title an back button.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Set title.
        actionBar.setTitle(getText(R.string.toolbar_forgot_password));        
    }
    
    // Click listener for reset button.
    private View.OnClickListener m_btnResetPasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	resetPassword();
        }
    };
    
    // Reset password method.
    public void resetPassword()
    {
    	// Show loading dialog.
    	m_progDialog = getProgressDialog(this);
        // The dialog is shown before validation, so the invalid-input branch at the end must
        // dismiss it. Because it is not cancelable, the user cannot close it while a request is
        // pending.
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();
    	
        boolean valid = true;
        
        // The empty check runs first, so an empty field gets the required-field message. Non-empty
        // text that Utils.validateEmail rejects gets the invalid-email message instead; focus
        // moves to the field in both cases.
        if(m_etEmail.getText().toString().isEmpty())
        {
        	valid = false;
        	
        	m_etEmail.setError(getString(R.string.err_required_field));
        	m_etEmail.requestFocus();
        }
        else if(!Utils.validateEmail(m_etEmail.getText().toString()))
        {
        	valid = false;
        	
        	m_etEmail.setError(getString(R.string.err_invalid_email_field));
        	m_etEmail.requestFocus();
        }
        else
        {
        	// Clears any error left on the field by an earlier failed attempt.
        	m_etEmail.setError(null);
        }
        
        if(valid)
        {
            String email = m_etEmail.getText().toString();
            
            // Get user service.
            IRetrofitUsers resetPasswordService = Settings.getRetrofit().create(IRetrofitUsers.class);
            
            // Reset password call.
            Call<BasicResult> resetPassword = resetPasswordService.resetPassword(email);
            
            // enqueue returns at once and the request runs in the background. Retrofit on Android
            // delivers these callbacks on the main thread, so they can touch views and dialogs.
            resetPassword.enqueue(new Callback<BasicResult>() {
                
                @Override
                public void onResponse(Call<BasicResult> call, Response<BasicResult> response) {
                    
                    try
                    {
                        // A non-2xx response only dismisses the dialog and shows the user no
                        // message.
                        if(response.isSuccessful())
                        {
                            BasicResult resetPasswordResult = response.body();
                            
                            // Only a status message equal to "success" counts as success; any
                            // other value shows the server's error message in the toast. A null
                            // body or status message throws here and falls into the catch below.
                            if(resetPasswordResult.getStatusMessage().equals("success"))
                            {
                                // Show text for success.                                
                                showToast(getString(R.string.forgot_password_success), null);

                                // Stop the loading dialog.
                                if(m_progDialog != null)
                                    m_progDialog.dismiss();
                            }
                            else
                            {
                                // Show text for error.  
                                showToast(resetPasswordResult.getErrorMessage(), null);
                                
                                // Stop the loading dialog.
                                if(m_progDialog != null)
                                    m_progDialog.dismiss();
                            }
                        }
                        else
                        {
                            if(m_progDialog != null)
                                m_progDialog.dismiss();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any exception while handling the response, including from the toast,
                        // becomes the generic error.
                        showGenericError();
                        
                        if(m_progDialog != null)
                            m_progDialog.dismiss();
                    }
                }
                
                // ConnectException or UnknownHostException is treated as a connectivity problem
                // and reported as a connection error; every other throwable gets the generic
                // error.
                @Override
                public void onFailure(Call<BasicResult> call, Throwable t) {
                    
                    // May be a connectivity problem.
                    if( (t instanceof ConnectException) || (t instanceof UnknownHostException) )
                        showConnectionError(true, null);
                    else	// Anything else.
                        showGenericError();
                }
            });
        }
        else
        {
        	// Stop the dialog from running.
        	if(m_progDialog != null)
            m_progDialog.dismiss();
        }
    }
}
