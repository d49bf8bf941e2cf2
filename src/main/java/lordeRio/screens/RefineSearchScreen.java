/*
 * Lets the user narrow a search either by walking nested category levels shown in
 * RefineSearchFragment or by typing a keyword into the toolbar SearchView, then opens SearchScreen
 * with a serialized SearchCriteria under "search_criteria". onCreate builds the views, toolbar and
 * bottom bar, creates the one SearchCriteria both paths share, and shows the first category level;
 * showFragment swaps levels in the fragment container. setCategory is the exit for a chosen
 * category and the query listener is the exit for a keyword, and each clears the other's field on
 * the shared criteria. onCreateOptionsMenu must run before the listener fires, since it assigns
 * m_searchView and m_searchMenuItem.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.fragments.RefineSearchFragment;
import lordeRio.models.Category;
import lordeRio.models.SearchCriteria;
import lordeRio.tools.AnalyticsUtils;

/**
 * Activity which determines which Category or keyword
 * the user will search by
 */
public class RefineSearchScreen extends BaseScreen {
    private LinearLayout m_llFilterContainer;
    private TextView m_tvCategoryName;
    /**
     * Set from setCategory's second argument and forwarded to SearchScreen as "base_category".
     */
    private Category m_baseCategory;
    private SearchView m_searchView;
    private MenuItem m_searchMenuItem;
    private String m_categoryId;
    /**
     * Shared by the keyword and category paths; each overwrites both keyword and category ID
     * before sending, so values from an earlier search never carry over.
     */
    private SearchCriteria m_criteria;

    private SearchView.OnQueryTextListener m_queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Blank submissions do nothing; false is returned in every case, leaving the
            // SearchView to run its own default submit handling.
            if (!query.isEmpty()) {
                // Collapsing before starting SearchScreen means the search field is already closed
                // when the user comes back here.
                m_searchView.onActionViewCollapsed();
                m_searchMenuItem.collapseActionView();

                m_criteria.setKeyword(query);
                // Clearing the category ID keeps a category picked earlier from being sent along
                // with the keyword.
                m_criteria.setCategoryID("");

                AnalyticsUtils.sendAction((Application)getApplication(),"RefineSearchScreen", "Search.Select.SearchCategories");
                Intent intent = new Intent(RefineSearchScreen.this,SearchScreen.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("search_criteria", m_criteria);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer entry matching the search heading is marked as selected, and
        // notifyDataSetChanged redraws the list with that highlight.
        initializeNavigationView();
        m_menuAdapter.m_selectedText = getText(R.string.nav_search).toString();
        m_menuAdapter.notifyDataSetChanged();

        // Re-applies the same default tab positions initializeBottomBar uses, so returning from
        // another screen shows the same tab again.
        if (isUserLoggedIn()){
            m_bottomBar.setDefaultTabPosition(3);
        } else {
            m_bottomBar.setDefaultTabPosition(1);
        }
    }

    /**
     * Initialize layout and criteria
     * @param savedInstanceState The state containing reference to where the activity can be restored to
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refine_search_screen);

        m_tvCategoryName = (TextView) findViewById(R.id.rss_tvCategoryName);
        m_llFilterContainer = (LinearLayout) findViewById(R.id.rss_llFilterContainer);
        // Must be assigned before initializeBottomBar, which attaches the bar to this layout.
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rss_clCoordinatorLayout);
        // Needed by showFragment, which onCreate may call a few lines below.
        fragmentManager = getSupportFragmentManager();

        initializeToolBar();
        initializeBottomBar(savedInstanceState);

        // Always a new criteria object; nothing from savedInstanceState is used to restore it.
        m_criteria = new SearchCriteria();

        // The first fragment starts from a fresh Category with an empty ID, unlike later calls
        // that pass the user's choice. A recreated screen gets its fragments back from the saved
        // state.
        if (savedInstanceState == null) {
            Category category = new Category();
            category.setCategoryId("");
            showFragment(category);
        }
    }

    private void initializeToolBar(){
        m_toolbar = (Toolbar)findViewById(R.id.app_toolbar);
        m_toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(m_toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getText(R.string.toolbar_heading_search));

        // Runs last, once the toolbar is already the support action bar.
        super.initializeActionBarDrawerToggle();
    }

    /*
    Creates bottom navigation bar and sets listeners
     */
    public void initializeBottomBar(Bundle savedInstanceState){
        // attachShy ties the bar to the coordinator layout and the given content view, and
        // restores its selected tab from savedInstanceState.
        m_bottomBar = BottomBar.attachShy(
                m_coordinatorLayout,
                findViewById(R.id.rss_llLinearLayout),
                savedInstanceState
        );

        m_bottomBar.noTabletGoodness();
        m_bottomBar.noTopOffset();
        m_bottomBar.useFixedMode();

        // Logged-in users get the trader menu with default tab 3, everyone else the general menu
        // with default tab 1.
        if (isUserLoggedIn()){
            m_bottomBar.setItems(R.menu.trader_bottombar_menu);
            m_bottomBar.setDefaultTabPosition(3);
        } else {
            m_bottomBar.setItems(R.menu.bottombar_menu);
            m_bottomBar.setDefaultTabPosition(1);
        }

        m_bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
            @Override
            public void onMenuTabSelected(final int menuItemId) {
                // Selecting the search tab is ignored because this screen is already showing; any
                // other tab id goes to bottomBarGoToActivity with a null second argument.
                if(menuItemId != R.id.bbm_search) {
                    bottomBarGoToActivity(menuItemId,null);
                }
            }
            @Override
            public void onMenuTabReSelected(final int menuItemId) { }
        });
    }

    /**
     * Replaces the currently visible fragment with another fragment
     * @param category The Parent of all categories
     */
    public void showFragment(Category category){
        // Each later call pushes a back-stack entry under the same tag, so Back returns to the
        // previously shown level. The first level is not pushed, so Back there closes the screen.
        Bundle bundle = new Bundle();
        // The fragment receives the category for this level through its arguments under
        // "category".
        bundle.putSerializable("category",category);

        RefineSearchFragment refineSearchFragment = new RefineSearchFragment();
        refineSearchFragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.rss_flFragmentContainer,refineSearchFragment,"refine_search_fragment");
        if (fragmentManager.findFragmentByTag("refine_search_fragment") != null)
            transaction.addToBackStack("refine_search_fragment");
        transaction.commit();
    }

    /**
     * Sets a Category that represents what a user had decided to browse by
     * @param category The category the user clicks on
     * @param baseCategory The base category of the category the user clicks on
     */
    public void setCategory(Category category, Category baseCategory){
        m_baseCategory = baseCategory;
        // Stored on the activity as well as copied into the criteria below.
        m_categoryId = category.getCategoryId();

        AnalyticsUtils.sendAction((Application)getApplication(),"RefineSearchScreen", "Search.Select.SubCategory");
        AnalyticsUtils.sendAction((Application)getApplication(),"RefineSearchScreen", "Search.Select.SearchCategories");
        Intent intent = new Intent(RefineSearchScreen.this, SearchScreen.class);
        Bundle bundle = new Bundle();
        // Mirrors the keyword path: a category search sends a null keyword so a previous query is
        // dropped.
        m_criteria.setCategoryID(category.getCategoryId());
        m_criteria.setKeyword(null);

        bundle.putSerializable("search_criteria",m_criteria);
        bundle.putSerializable("base_category",m_baseCategory);
        // Names this screen as the one SearchScreen was opened from.
        bundle.putString("back_activity","RefineSearchScreen");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        m_searchMenuItem = menu.findItem(R.id.action_search);
        // The action view is cast to the support SearchView, so the menu item must declare that
        // class.
        m_searchView = (SearchView) m_searchMenuItem.getActionView();
        m_searchView.setOnQueryTextListener(m_queryTextListener);
        m_searchView.setQueryHint(getString(R.string.search_query_hint));
        // search_src_text is the id of the SearchView's own inner text field; it is recolored
        // white to show on the toolbar.
        AutoCompleteTextView searchText = (AutoCompleteTextView) m_searchView.findViewById(R.id.search_src_text);

        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor(R.color.white));
        // Returning true makes the inflated menu visible.
        return true;
    }
}
