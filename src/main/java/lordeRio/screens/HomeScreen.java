package lordeRio.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.fragments.SearchFragment;
import lordeRio.tools.AnalyticsUtils;

/**
* Main landing screen. Shows the recommended adverts in a pager, with a search button
* in the toolbar and a navigation drawer.
*/
public class HomeScreen extends BaseScreen
{	
	private ImageButton m_ibSearch;
	
	private FragmentPagerAdapter m_adapterViewPager;
	
    public static class SearchPagerAdapter extends FragmentPagerAdapter 
    {
        /**
         * With NUM_ITEMS at 1, only position 0 is ever requested, so case 1 is not reached.
         * tabTitles has one entry, so raising this count also needs another title, or
         * getPageTitle(1) throws ArrayIndexOutOfBoundsException.
         */
        private static int NUM_ITEMS = 1;
        
        private Context m_context;
        
        private String tabTitles[];
        
        /**
         * This constructor leaves m_context and tabTitles null. getItem and getPageTitle need the
         * context constructor, which onCreate uses.
         */
        public SearchPagerAdapter(FragmentManager fragmentManager) 
        {
            super(fragmentManager);
        }
        
        public SearchPagerAdapter(Context context, FragmentManager fragmentManager)
        {
            super(fragmentManager);
            
            m_context = context;

            tabTitles = new String[] { 
                                       m_context.getString(R.string.advert_search_viewpager_title_recommended)
                                      };        
        }
        
        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
        	SearchFragment fragment = null;
        	
            switch (position)
            {
                case 0: // Fragment # 0 - This will show the recommended adverts.
                    fragment = SearchFragment.newInstance("Recommended Ads", m_context.getString(R.string.recomended_adverts));
                    break;
                case 1: // Fragment # 1 - This will show the adverts near the current location.
                    fragment = SearchFragment.newInstance("Ads by distance", m_context.getString(R.string.adverts_near_you));
                    break;
                default:
            }
            
            // Null is returned for any position other than 0 or 1.
            return fragment;
        }
        
        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
    
    // Refresh the navigation drawer whenever the screen becomes visible
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The drawer is rebuilt on every resume so that login changes made on other screens show
        // up.
        initializeNavigationView();
        
        // Fix navigation bar.
        if(isUserLoggedIn())
        {
            // For a logged-in user, Browse is marked as the selected drawer entry before the
            // adapter is refreshed.
            m_menuAdapter.m_selectedText = getText(R.string.nav_browse).toString();
        }
        
        m_menuAdapter.notifyDataSetChanged();
    }
    
    // Initialize and draw the UI
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Call onCreate for the base class.
    	super.onCreate(savedInstanceState);
    	
		// Set main layout.
    	setContentView(R.layout.activity_home_screen);
    	
    	m_ibSearch = (ImageButton)findViewById(R.id.hs_ibSearch);
    	m_coordinatorLayout = (CoordinatorLayout)findViewById(R.id.hs_clCoordinatorLayout);
    	
    	m_ibSearch.setOnClickListener(m_ibSearchOnClickListener);
    	
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager vpPager = (ViewPager)findViewById(R.id.hs_vpPager);
        
        TabLayout tabLayout = (TabLayout)findViewById(R.id.hs_tlTabs);
        // With a single page the tab strip stays hidden, but it is still linked to the pager
        // below.
        tabLayout.setVisibility(View.GONE);
        
        // Create the adapter that will return a fragment for each of the primary sections of the app.
        m_adapterViewPager = new SearchPagerAdapter(this, getSupportFragmentManager());
        
        vpPager.setAdapter(m_adapterViewPager);
        
        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(vpPager);
        
        // This will create the app's custom tool bar and any buttons that are associated with it.
        initializeToolBar();
        initializeBottomBar(savedInstanceState);
        
        if(!isUserLoggedIn())
        {
        }
    	
        // Ads setup.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
    }

    /*
     * This method will initialize the app's tool bar.
     */
	private void initializeToolBar() 
	{		
		// App toolbar
        m_toolbar = (Toolbar)findViewById(R.id.hs_tbToolbar);
        
        m_toolbar.setNavigationIcon(R.drawable.ic_menu);
        
        setSupportActionBar(m_toolbar);	
        
        // Check that the ActionBar is not null
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
        
        // Show title.
        actionBar.setDisplayShowTitleEnabled(true);
        
        // Enable the toolbar custom view.
        actionBar.setDisplayShowCustomEnabled(true);     
        
        // Set ActionBar title
        actionBar.setTitle(getText(R.string.toolbar_heading_home));
            
        // Initialize the navigation drawer toggle.
        super.initializeActionBarDrawerToggle();
	}
	
    /*
     * This method will initialize the bottom navigation bar.
     */
    public void initializeBottomBar(Bundle savedInstanceState)
    {
    	// attachShy ties the bottom bar to the coordinator layout and the pager so that it hides
    	// while scrolling. savedInstanceState restores the selected tab.
    	m_bottomBar = BottomBar.attachShy(m_coordinatorLayout, 
                 findViewById(R.id.hs_vpPager), 
                 savedInstanceState);
    	
    	m_bottomBar.noTabletGoodness();
    	m_bottomBar.noTopOffset();
    	m_bottomBar.useFixedMode();
    	    	
    	m_bottomBar.setItems(R.menu.bottombar_menu);
    	
    	m_bottomBar.setDefaultTabPosition(0);
    	
        m_bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() 
        {
            @Override public void onMenuTabSelected(int menuItemId) 
            {   
                // The home and leads tabs keep the user on this screen. Any other tab opens its
                // own screen with "HomeScreen" passed as the origin.
                if(menuItemId != R.id.bbm_home && menuItemId != R.id.bbm_leads)
                    bottomBarGoToActivity(menuItemId, "HomeScreen");
            }

            @Override public void onMenuTabReSelected(int menuItemId) 
            {
            }
        });  
    }
    
    private View.OnClickListener m_ibSearchOnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // The analytics event is sent before navigating, so the tap is recorded even if the
            // user backs out of the search screen.
            AnalyticsUtils.sendAction((Application)HomeScreen.this.getApplication(), "HomeScreen", "Search.Tap.TitlebarSearch");
                
            Intent i = new Intent(HomeScreen.this, RefineSearchScreen.class);    
            // Tags HomeScreen as the caller under "back_activity".
            i.putExtra("back_activity", "HomeScreen");
            startActivity(i);        	
        }
    };
}
