/*
 * Shows a list of locally stored categories and opens SearchScreen for the entry the user taps.
 * With no query text the list holds categories whose parent_id is empty, sorted by name. With text
 * it holds a keyword entry first, then every category whose parent_id is not 0 and whose name
 * contains the text. The list is first built in onCreateOptionsMenu once the SearchView is wired
 * up, and each query change rebuilds it. m_refineSearchDialogItemList is shared by the builder and
 * the click listener, so a clicked position maps straight to an item.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.RefineSearchCategoryDialogAdapter;
import lordeRio.adapters.RefineSearchSubCategoryDialogAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.models.Category;
import lordeRio.models.RefineSearchDialogItem;
import lordeRio.models.SearchCriteria;

/**
 * Lists categories matching a typed keyword and opens SearchScreen for the chosen category, or for
 * the keyword itself.
 */
public class RefineCategorySearchScreen extends BaseScreen {
    //KEYWORDS
    private String m_keyword;
    private String m_catExclude;

    //CRITERIA
    private SearchCriteria m_criteria;

    //LISTVIEW
    private LinearLayout m_focusThief;
    private ListView m_list;
    /**
     * refineCategorySearch rebuilds this list in place, and the click listener reads it by clicked
     * position, so it must hold items in the order the adapter shows them.
     */
    private ArrayList<RefineSearchDialogItem> m_refineSearchDialogItemList = new ArrayList<>();
    /**
     * Holds the result of the most recent Category.find query; each rebuild replaces it.
     */
    private List<Category> m_categoryList;

    //SEARCHVIEW
    private MenuItem m_searchMenuItem;
    private SearchView m_searchView;

    private AdapterView.OnItemClickListener m_listOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes the shared item list. On a keyword search, position 0 is the
            // keyword entry.
            RefineSearchDialogItem refineSearchDialogItem = m_refineSearchDialogItemList.get(position);

            // Only entries whose type is a Category start a search; a tap on any other entry does
            // nothing.
            if (refineSearchDialogItem.getType() instanceof Category) {
                Category selectedCategory = ((Category)refineSearchDialogItem.getType());

                // Id 0 marks the keyword entry built in refineCategorySearch. It searches by
                // keyword with an empty category; a real category searches by category with the
                // keyword cleared.
                if (selectedCategory.getId() == 0) {
                    m_criteria.setKeyword(m_keyword);
                    m_criteria.setCategoryID("");
                } else {
                    m_criteria.setCategoryID(selectedCategory.getCategoryId());
                    m_criteria.setKeyword(null);
                }

                Intent intent = new Intent(RefineCategorySearchScreen.this, SearchScreen.class);
                Bundle bundle = new Bundle();
                // Tells SearchScreen which screen it was opened from.
                bundle.putString("back_activity", "RefineCategorySearchScreen");
                //pass search criteria object to search screen
                bundle.putSerializable("search_criteria", m_criteria);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Turns a collapse of the search action view into leaving the screen, so the toolbar never
     * shows a collapsed search here.
     */
    private MenuItemCompat.OnActionExpandListener m_searchMenuItemOnActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Do something when expanded
            return true;  // Return true to expand action view
        }
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // reset the fragment back to previous stage

            onBackPressed();

            // Returning false refuses the collapse; leaving goes through onBackPressed instead.
            return false;  // Return true to collapse action view
        }
    };

    private SearchView.OnQueryTextListener m_queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty submit is ignored here; clearing the text is handled by onQueryTextChange.
            if (!query.isEmpty()) {
                refineCategorySearch(query);
            }
            // Returning false leaves SearchView to run its own default submit handling as well.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke rebuilds the list. Empty text switches back to the category adapter.
            refineCategorySearch(newText);
            // Returning false leaves SearchView to do its default handling of the text change.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_refine_categoy_search_screen);

        // m_coordinatorLayout must be set before initializeBottomBar runs, because the bottom bar
        // attaches to it.
        m_coordinatorLayout = (CoordinatorLayout)findViewById(R.id.rcss_clCoordinatorLayout);
        m_list = (ListView)findViewById(R.id.rcss_lvlist);
        m_focusThief = (LinearLayout)findViewById(R.id.rcss_focusThief);

        initializeToolBar();
        initializeBottomBar(bundle);

        // A new, empty criteria object is made on each creation, and each tap sets its keyword and
        // category id before it is sent.
        m_criteria = new SearchCriteria();

        // The excluded categories are joined with commas; for example, "12" and "40" become
        // "12,40".
        m_catExclude = TextUtils.join(",",  Application.SEARCH_EXCLUDE_CATEGORIES);

        //LISTVIEW
        m_list.setOnItemClickListener(m_listOnItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reselects the default tab on return: tab 3 on the trader menu when logged in, otherwise
        // tab 0.
        if (isUserLoggedIn()) {
            m_bottomBar.setDefaultTabPosition(3);
        } else {
            m_bottomBar.setDefaultTabPosition(0);
        }
    }

    /**
     * Sets the app toolbar as the action bar, with a title and an up arrow. It throws if no action
     * bar results.
     */
    private void initializeToolBar() {
        //TOOLBAR
        m_toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(m_toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(getText(R.string.toolbar_heading_search));
        }
    }

    /**
     * Builds the bottom bar. Logged-in users get the trader menu with tab 3 selected; other users
     * get the default menu with tab 0 selected.
     */
    public void initializeBottomBar(Bundle savedInstanceState) {
        // The shy bar is attached to the coordinator layout and restores its state from the saved
        // bundle.
        m_bottomBar = BottomBar.attachShy(m_coordinatorLayout, findViewById(R.id.rss_llLinearLayout), savedInstanceState);
        m_bottomBar.noTabletGoodness(); //when true will show the bottombar same on tablet and phone
        m_bottomBar.noTopOffset();
        m_bottomBar.useFixedMode();

        //if user is logged in change the bottom menu items and select the 'Account' item
        if (isUserLoggedIn()) {
            m_bottomBar.setItems(R.menu.trader_bottombar_menu);
            m_bottomBar.setDefaultTabPosition(3);
        } else {
            m_bottomBar.setItems(R.menu.bottombar_menu);
            m_bottomBar.setDefaultTabPosition(0);
        }

        //ON CLICK EVENT
        m_bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
            @Override
            public void onMenuTabSelected(@IdRes int menuItemId) {
                // The home and search tabs stay on this screen; any other tab opens its activity
                // through bottomBarGoToActivity.
                if (menuItemId == R.id.bbm_home) {
                    //DO NOTHING
                } else if (menuItemId == R.id.bbm_search) {
                    //DO NOTHING EXCEPT RESELECT THE TAB
                } else {
                    //PASSES THE MENUITEMID AND A NULL ACTIVITY
                    bottomBarGoToActivity(menuItemId, null);
                }
            }
            @Override
            public void onMenuTabReSelected(@IdRes int menuItemId) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        //get refernce to searchview and set listner
        m_searchMenuItem = menu.findItem(R.id.action_search);
        // The action view of the search item is used as a SearchView. The query listener is
        // attached before the first list build, so that every later edit rebuilds the list.
        m_searchView =(SearchView) MenuItemCompat.getActionView(m_searchMenuItem);
        m_searchView.setOnQueryTextListener(m_queryTextListener);
        m_searchView.setQueryHint(getString(R.string.search_query_hint));

        // Looks up the SearchView's inner text field by its framework id, so that its colours can
        // be changed.
        AutoCompleteTextView searchText = (AutoCompleteTextView) m_searchView.findViewById(com.onesignal.R.id.search_src_text);
        // White text and hint so the query stays readable in the toolbar.
        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor(R.color.white));
        searchText.setCursorVisible(true);

        // The collapse listener is set after the view is set up, so that leaving the search view
        // leaves the screen.
        MenuItemCompat.setOnActionExpandListener(m_searchMenuItem, m_searchMenuItemOnActionExpandListener);

        // Builds the initial list with no keyword once the menu exists.
        refineCategorySearch(null);

        //gets the focus from edittext so that focus not forced and keyboard doesnt appear
        m_focusThief.requestFocus();

        // Returning true lets the menu be shown.
        return true;
    }

    /**
     * Clears the list and rebuilds it. With a keyword, the query matches only categories whose
     * parent_id is not 0 and whose name contains the keyword.
     */
    private void refineCategorySearch(String keyword) {
        //clean original data
        m_refineSearchDialogItemList.clear();
        // The adapter type depends on the branch taken: sub-category for a keyword, category
        // otherwise.
        BaseAdapter adapter;
        // Both null (the first build) and "" (the user cleared the text) take the no-keyword
        // branch.
        if (keyword != null && !keyword.isEmpty()) {
            // The keyword is wrapped for a contains match; for example, "bar" becomes "%bar%".
            m_categoryList = Category.find(Category.class, "NAME LIKE ? AND parent_id<>0", "%" + keyword + "%");
            // m_keyword is updated only for non-empty text, so it keeps the last non-empty keyword
            // for the id-0 click case.
            m_keyword = keyword;

            //MANUAL CATEGORY FOR KEYWORD
            Category keywordCategory = new Category();
            // Id 0 is the marker the item click listener checks to search by the typed keyword.
            keywordCategory.setId(0L);
            keywordCategory.setCategoryId("");
            keywordCategory.setName(keyword);

            // The keyword entry goes in first, at position 0, ahead of the matching categories.
            m_refineSearchDialogItemList.add(new RefineSearchDialogItem(keywordCategory.getCategoryId(), keywordCategory.getName(), keywordCategory, false));
            for (Category category : m_categoryList) {
                m_refineSearchDialogItemList.add(new RefineSearchDialogItem(category.getCategoryId(), category.getName(), category, false));
            }

            // Keyword results use the sub-category adapter; no keyword uses the category adapter.
            adapter = new RefineSearchSubCategoryDialogAdapter(this, m_refineSearchDialogItemList);
        } else {
            // In the no-keyword branch, only categories with an empty parent_id are listed, in
            // name order.
            m_categoryList = Category.find(Category.class, "parent_id = '' ORDER BY name");
            for (Category category : m_categoryList) {
                m_refineSearchDialogItemList.add(new RefineSearchDialogItem(category.getCategoryId(), category.getName(), category, false));
            }

            adapter = new RefineSearchCategoryDialogAdapter(this, m_refineSearchDialogItemList);
        }


        // Each rebuild sets a new adapter on the list instead of notifying the old one.
        m_list.setAdapter(adapter);
    }
}
