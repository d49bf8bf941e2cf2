package lordeRio.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import lordeRio.application.R;
import lordeRio.models.enums.AdvertModeEnum;

/**
 * Screen for sending feedback on an advert. It is opened with "advert_id" and "advert_state"
 * extras. On save or back it returns to that advert's details screen, or to the search screen when
 * no advert id was given.
 */
public class FeedbackScreen extends BaseScreen
{
	private String   m_advertId;
	private AdvertModeEnum m_mode;
	
	private ImageButton m_iBtnSave;
	
    /*
     * Use onCreate to create the UI
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        
        // Extract data from the bundle
        Bundle extras = getIntent().getExtras();
        
        String adId = extras.getString("advert_id");
        
        if(!extras.getString("advert_id").isEmpty())
        {
	        // m_advertId is set only for a non-empty id and stays null otherwise, which makes
	        // finishActivity route to SearchScreen.
	        m_advertId = adId;
        }
        
        // The mode is handed back unchanged under "advert_state" so the details screen reopens in
        // the same state.
        m_mode = (AdvertModeEnum) extras.getSerializable("advert_state");
               
        // Set content view for screen.
        setContentView(R.layout.activity_feedback_screen);
        
        // Button to save the feedback and leave the screen
        m_iBtnSave = (ImageButton)findViewById(R.id.pags_ibFeedbackSave);
        m_iBtnSave.setOnClickListener(m_saveButtonOnClickListener);
        m_iBtnSave.setOnTouchListener(m_hideKeyboardOnTouchListener);
        
        initializeToolBar();
	}

	private void initializeToolBar() 
    {
		m_toolbar = (Toolbar) findViewById(R.id.fs_tbToolbar); 
        setSupportActionBar(m_toolbar);
        
        // Check that the ActionBar is not null
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_heading_suggestions));
	}
	
    private View.OnTouchListener m_hideKeyboardOnTouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            switch (event.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    try 
                    {
                    	// Hide open keyboard
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    catch (Exception e)
                    {
                    	// If hide keyboard fails then force hide keyboard
                        imm.hideSoftInputFromWindow(new View(FeedbackScreen.this).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
                default:
                    break;
            }
            // Returning true consumes every touch, so the button's own click handling never runs.
            // The performClick on ACTION_UP is the only path to onClick.
            return true;
        }
    };
    
    // Click listener for the save button.
    private View.OnClickListener m_saveButtonOnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	sendFeedback();
        }
    };
    
    // Leave the screen once feedback is sent.
    private void sendFeedback()
    {
    	finishActivity();
    }
    
    @Override
    public void onBackPressed() {
    	// Back uses the same routing as save rather than a plain pop of the back stack.
    	finishActivity();
    }

    /**
     * This method finish the current activity.
     */
	private void finishActivity() {
		Intent i;
    	Bundle args = new Bundle();
    	
		// If user has reported abuse on a particular advert then return to that screen.
		// Otherwise have got to search screen.
		
		if(m_advertId != null && !m_advertId.isEmpty())
		{
			i = new Intent(FeedbackScreen.this, AdvertDetailsScreen.class);	
			
			args.putString("advert_id", m_advertId);
			args.putSerializable("advert_state", m_mode);
			i.putExtras(args);
		}
		else
		{
			// SearchScreen is started without extras, as it is by the other callers without criteria.
			i = new Intent(FeedbackScreen.this, SearchScreen.class);	
		}			
		
		// CLEAR_TOP brings back an existing instance of the target screen and closes the screens
		// above it, instead of stacking a second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}	
}
