package lordeRio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base fragment type
 */
public class BaseFragment extends Fragment 
{
    //region Variables

    private LoadFragment m_callback;

    //endregion
    
    //region Constructors
    
    public BaseFragment(){}
    
    //endregion
    
    //region Override methods
    
    @Override
    public void onAttach(Context context) 
    {
        super.onAttach(context);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try 
        {
        	// The host activity must implement LoadFragment. Otherwise attaching fails at once
        	// instead of on first use.
        	m_callback = (LoadFragment) context;
        } 
        catch (ClassCastException e) 
        {
            // The exception is rethrown with the host's description, so the crash names the
            // activity.
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
    
    //endregion

    //region Interface methods and classes

	/**
	 * Callback methods
     */
	public interface LoadFragment
    {
      public void loadFragment(Fragment fragment, Bundle args);
    }
	
	//endregion
}
