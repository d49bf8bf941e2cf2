/*
 * Shows advert search results in a paged staggered grid, fetched with Retrofit using one
 * SearchCriteria that is built from defaults, intent extras and saved location preferences.
 * onCreate fills the criteria, sets up the toolbar and list, then requests page 1. A keyword
 * submit, a swipe refresh or a location change clears the list and starts again at page 1, while
 * the endless scroll listener asks for later pages. Each response merges promoted and regular
 * adverts into m_adverts and hands that list to the adapter. The screen also writes the static
 * category fields on Application and calls the static header held by SearchAdvertAdapter.
 */
package lordeRio.screens;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;

import com.google.android.gms.analytics.HitBuilders;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lordeRio.adapters.SearchAdvertAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.AlertAddDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.SearchCriteria;
import lordeRio.models.enums.OrderByEnum;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitResults.SearchResults;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;
import lordeRio.ui.EndlessRecyclerViewScrollListener;
import lordeRio.ui.RowAdvertItemSpaceDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchScreen extends BaseScreen implements SwipeRefreshLayout.OnRefreshListener {
    private SharedPreferences m_userPreferences;

    private GlideImageLoader m_imageLoader;

    private RecyclerView m_rvSearchResults;

    /**
     * Shared query state: every search call writes its page number and paging flags into this
     * object and sends it as a map, so earlier setters such as keyword, location and category
     * persist across pages.
     */
    private SearchCriteria m_criteria;
    /**
     * Rebuilt on every search call, so its identity tells a callback whether its request is still
     * the latest one.
     */
    private ArrayList m_adverts;
    private FloatingActionButton m_fabAddAlert;
    private ScrollView m_svNoResultsContainer;

    /**
     * Total hit count reported by the last accepted response; it drives both the load-more
     * decision and whether the alert button is shown.
     */
    private int m_numFound;

    /**
     * True only while a pull-to-refresh search is running; it stops search from opening the
     * blocking progress dialog because the refresh spinner already shows progress.
     */
    private boolean m_swipeRefresh = false;

    private SwipeRefreshLayout m_swipeRefreshLayout;

    private SearchAdvertAdapter m_advertAdapter;

    private EndlessRecyclerViewScrollListener m_scrollListener;

    private MenuItem m_searchMenuItem;
    private SearchView m_searchView;

    private static int RESULTS_PER_PAGE = 20;
    private static int TOP_RESULTS_PER_PAGE = 2;
    private boolean m_searching;
    private StaggeredGridLayoutManager m_gridLayoutManager;

    private SearchView.OnQueryTextListener m_queryTextListener = new SearchView.OnQueryTextListener() {
        // Collapses the search view, stores the keyword in the criteria and the list header, then
        // restarts from page 1; returning false leaves further handling of the submit to the
        // SearchView.
        public boolean onQueryTextSubmit(String query) {
            m_searchView.onActionViewCollapsed();
            m_searchMenuItem.collapseActionView();
            m_criteria.setKeyword(query);
            if (SearchAdvertAdapter.m_header != null) {
                SearchAdvertAdapter.m_header.setKeyword(query);
            }
            clearItems();
            search(1);
            if (!query.isEmpty()) {
            } else {
            }
            return false;
        }

        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    private View.OnClickListener m_fabAddAlertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the current criteria to the dialog as a serialized argument under
            // "m_criteria", so the alert is built from the search now on screen.
            AnalyticsUtils.sendAction((Application) getApplication(), "SearchScreen", "SearchResults.Tap.Alert");
            AlertAddDialogFragment alertAddDialogFragment = new AlertAddDialogFragment();
            alertAddDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            Bundle args = new Bundle();
            args.putSerializable("m_criteria", m_criteria);
            alertAddDialogFragment.setArguments(args);
            alertAddDialogFragment.show(fragmentManager, "alert_add_dialog");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtils.sendAction((Application) getApplication(), "SearchScreen", "SearchResults.Results.ResultsMain");

        setContentView(R.layout.activity_search_screen);
        this.m_imageLoader = new GlideImageLoader(SearchScreen.this);

        this.m_rvSearchResults = (RecyclerView) findViewById(R.id.ss_rvSearchResults);
        this.m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ss_clSearchContainer);
        this.m_fabAddAlert = (FloatingActionButton) findViewById(R.id.ss_fabAddAlert);


        // Pull-to-refresh calls onRefresh on this activity; all four spinner colours use the
        // primary colour.
        this.m_swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ss_srlSearchResults);
        this.m_swipeRefreshLayout.setOnRefreshListener(this);
        this.m_swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary));

        this.m_fabAddAlert.setOnClickListener(m_fabAddAlertOnClickListener);

        // Defaults must exist before the intent extras are applied, because the block below only
        // overwrites fields that arrive non-empty.
        initializeCriteria();

        Bundle criteriaExtra = getIntent().getExtras();
        if (criteriaExtra != null) {

            SearchCriteria criteria = (SearchCriteria) criteriaExtra.getSerializable("search_criteria");

            // The base category from the extras also becomes the current category, unless a
            // keyword is present below, in which case both globals are cleared.
            Application.BASE_CATEGORY = (Category) criteriaExtra.getSerializable("base_category");
            Application.CURRENT_CATEGORY = Application.BASE_CATEGORY;

            if (!criteria.getCategoryID().isEmpty() ) {
                String categoryID = criteria.getCategoryID();
                this.m_criteria.setCategoryID(categoryID);
            }

            if (criteria.getKeyword() != null && !criteria.getKeyword().isEmpty()) {
                this.m_criteria.setKeyword(criteria.getKeyword());
                Application.BASE_CATEGORY = null;
                Application.CURRENT_CATEGORY = null;
            }

            if (!criteria.getRegion().isEmpty()) {
                this.m_criteria.setRegion(criteria.getRegion());
            }

            if (!criteria.getCity().isEmpty()) {
                this.m_criteria.setCity(criteria.getCity());
            }

            if (!criteria.getSuburb().isEmpty()) {
                this.m_criteria.setSuburb(criteria.getSuburb());
            }
        }

        // Saved location is used only when no region, city or suburb came from the intent; missing
        // preference keys fall back to empty strings.
        if (this.m_criteria.getRegion().isEmpty() && this.m_criteria.getSuburb().isEmpty() && this.m_criteria.getCity().isEmpty()) {
            this.m_userPreferences = getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);
            String region = this.m_userPreferences.getString("Region", "");
            String city = this.m_userPreferences.getString("City", "");
            String suburb = this.m_userPreferences.getString("Suburb", "");
            this.m_criteria.setRegion(region);
            this.m_criteria.setCity(city);
            this.m_criteria.setSuburb(suburb);
        }

        // Stored before any search so the alert dialog launched from the button has a manager to
        // show in.
        this.fragmentManager = getSupportFragmentManager();

        initializeScreen();
        search(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initializeToolBar() {
        this.m_toolbar = (Toolbar)findViewById(R.id.ss_tbToolbar);
        setSupportActionBar(m_toolbar);

        final ActionBar supportActionBar = getSupportActionBar();

        // The action bar exists only if the layout's Toolbar was installed above; without it the
        // following setters would fail.
        if(supportActionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
    }

    /**
     * Starts page 1 at 20 results per page, with no image filter and ordered by date.
     */
    private void initializeCriteria() {
        this.m_criteria = new SearchCriteria();
        this.m_criteria.setPageNumber(1);
        this.m_criteria.setSearchPage(true);
        this.m_criteria.setResultsPerPage(RESULTS_PER_PAGE);
        this.m_criteria.setCategoryID(this.m_criteria.getCategoryID());
        this.m_criteria.setHasImage(false);
        this.m_criteria.setFilterOnImages(false);
        // sort criteria
        this.m_criteria.setOrderBy(OrderByEnum.DATE.getValue());
    }

    private void initializeScreen() {
        initializeToolBar();

        this.m_rvSearchResults.setHasFixedSize(false);

        // The span count comes from an integer resource, so the number of columns can differ
        // between device configurations.
        this.m_gridLayoutManager =  new StaggeredGridLayoutManager(getResources().getInteger(R.integer.advert_list_span_count), StaggeredGridLayoutManager.VERTICAL);
        this.m_rvSearchResults.setLayoutManager(this.m_gridLayoutManager);

        this.m_advertAdapter = new SearchAdvertAdapter(SearchScreen.this, this.m_imageLoader, this.m_criteria);

        // Passes 5dp and 106dp, converted to pixels for this screen's density, as the spacing
        // values for each advert row.
        this.m_rvSearchResults.addItemDecoration(new RowAdvertItemSpaceDecoration(Utils.dpToPx(this, 5), Utils.dpToPx(this, 106), false));
        this.m_rvSearchResults.setAdapter(this.m_advertAdapter);

        this.m_scrollListener = new EndlessRecyclerViewScrollListener(this.m_gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // if there is more
                if (m_numFound > RESULTS_PER_PAGE) {
                    // Example with 45 results: page 1 gives 20 < 45 so page 2 is requested, page 2
                    // gives 40 < 45 so page 3 is requested, and page 3 gives 60 ≥ 45 so loading
                    // stops; a total of 20 or fewer never loads more.
                    if (page * RESULTS_PER_PAGE < m_numFound) {
                        // and this is not the last page
                        search((page + 1));
                    }
                }
            }
        };
        this.m_rvSearchResults.addOnScrollListener(this.m_scrollListener);
    }

    /**
     * The alert button is hidden when the search found more than 1000 adverts and shown otherwise,
     * using the m_numFound set by the response just before this call.
     */
    public void updateAdvertAdapter(List adverts) {
        if(this.m_numFound > 1000) {
            this.m_fabAddAlert.setVisibility(View.GONE);
        } else {
            this.m_fabAddAlert.setVisibility(View.VISIBLE);
        }
        this.m_advertAdapter.setAdvertCollection(adverts);

    }

    /**
     * Ends every progress indicator (refresh flag, dialog, spinner) before reporting, then empties
     * the list so no partial results stay visible.
     */
    public void showAdvertsListError() {
        if (this.m_swipeRefresh) {
            this.m_swipeRefresh = false;
        }

        if (this.m_progDialog != null) {
            this.m_progDialog.dismiss();
        }

        this.m_swipeRefreshLayout.setRefreshing(false);

        showSnackbar(getString(R.string.search_advert_list_error));

        clearItems();
    }

    public void clearItems() {
        if (this.m_advertAdapter != null)
            this.m_advertAdapter.clear();
    }

    /**
     * Page 1 starts the new list with a blank Advert at position 0; later pages have no
     * placeholder. The criteria are rewritten each time so the request always asks for 20 results,
     * the given page and top ads.
     */
    public void search(int pageNumber) {
        setTitle(getString(R.string.searching));
        this.m_adverts = new ArrayList();
        if (pageNumber == 1) {
            final Advert advert = new Advert();
            this.m_adverts.add(0, advert);
        }

        if (!this.m_swipeRefresh) {
            if (this.m_progDialog == null) {
                this.m_progDialog = getProgressDialog(SearchScreen.this);
                this.m_progDialog.setMessage("Please Wait...");
                this.m_progDialog.setCancelable(false);
                this.m_progDialog.show();
            }

        }
        this.m_criteria.setResultsPerPage(RESULTS_PER_PAGE);


        this.m_criteria.setPageNumber(pageNumber);
        this.m_criteria.setSearchPage(true);
        this.m_criteria.setTopAds(true);

        // The analytics label joins region, city, suburb, category ID and keyword with dots, for
        // example "Search.R.C.S.12.bike".
        m_tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("Search")
                .setLabel("Search." + this.m_criteria.getRegion() + "." + this.m_criteria.getCity() + "." + this.m_criteria.getSuburb() + "." + this.m_criteria.getCategoryID() + "." + this.m_criteria.getKeyword())
                .build());


        IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<SearchResults> searchResults = lorderioService.searchAdverts(this.m_criteria.toHashMap());

        // A later search replaces m_adverts. The answer to this one is then dropped, so an older
        // page never joins the newer list.
        final ArrayList pageAdverts = this.m_adverts;
        searchResults.enqueue(new Callback<SearchResults>() {
            @Override
            public void onResponse(final Call<SearchResults> call, final Response<SearchResults> response) {
                // A superseded response returns before touching the dialog or spinner, so those
                // stay up until the newer request answers.
                if (pageAdverts != m_adverts) {
                    return;
                }
                m_searching = false;
                if (m_swipeRefresh) {
                    m_swipeRefresh = false;
                }

                if (m_progDialog != null) {
                    m_progDialog.dismiss();
                }

                m_swipeRefreshLayout.setRefreshing(false);

                // Promoted adverts come first in the list: top ones, then gallery ones, each
                // marked promoted and reported as an impression, followed by the regular adverts.
                // Any exception while reading the body, such as missing promoted data, goes to the
                // list error path.
                try {
                    if (response.isSuccessful()) {
                        SearchResults results = response.body();
                        ArrayList<Advert> adverts = results.getAds();
                        ArrayList<Advert> topAdverts = results.getPromotedAds().getTop();
                        ArrayList<Advert> galleryAdverts = results.getPromotedAds().getGallery();


                        if (topAdverts != null && topAdverts.size() > 0) {
                            Iterator<Advert> itr = topAdverts.iterator();
                            while (itr.hasNext()) {
                                Advert element = itr.next();
                                element.setPromoted(true);
                                sendAdImpression(element, "top");
                            }
                            m_adverts.addAll(topAdverts);
                        }

                        if (galleryAdverts != null && galleryAdverts.size() > 0) {
                            Iterator<Advert> itr = galleryAdverts.iterator();
                            while (itr.hasNext()) {
                                Advert element = itr.next();
                                element.setPromoted(true);
                                sendAdImpression(element, "gallery");
                            }
                            m_adverts.addAll(galleryAdverts);
                        }


                        // The title shows the server total, formatted by Utils, even when this
                        // page itself holds no regular adverts.
                        m_numFound = results.getTotal();
                        setTitle(Utils.formatNumberSpace(String.valueOf(m_numFound)) + " " + getString(R.string.search_results_toolbar_title));
                        if (adverts != null && adverts.size() > 0) {
                            m_adverts.addAll(adverts);
                        }

                        updateAdvertAdapter(m_adverts);
                    } else {
                        showAdvertsListError();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showAdvertsListError();
                }
            }

            @Override
            public void onFailure(Call<SearchResults> call, Throwable t) {
                if (pageAdverts != m_adverts) {
                    return;
                }
                m_searching = false;
                if (m_swipeRefresh) {
                    m_swipeRefresh = false;
                }

                if (m_progDialog != null) {
                    m_progDialog.dismiss();
                }

                m_swipeRefreshLayout.setRefreshing(false);

                // Network reachability failures show the connection error against the results
                // list; any other failure clears the list and shows the list error.
                if (t instanceof java.net.ConnectException || t instanceof java.net.UnknownHostException) {
                    showConnectionError(false, m_rvSearchResults);
                } else {
                    showAdvertsListError();
                    t.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        this.m_searchMenuItem = menu.findItem(R.id.action_search);
        this.m_searchView = (SearchView) this.m_searchMenuItem.getActionView();
        this.m_searchView.setOnQueryTextListener(m_queryTextListener);
        this.m_searchView.setIconifiedByDefault(false);
        this.m_searchView.setQueryHint(getString(R.string.search_query_hint));

        // The search text field is looked up by its resource id so its text and hint can be
        // coloured white against the toolbar.
        final AutoCompleteTextView searchText = (AutoCompleteTextView) this.m_searchView.findViewById(com.onesignal.R.id.search_src_text);
        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor(R.color.white));

        // hide the other menu items while the search view is open
        this.m_searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemsVisibility(menu, m_searchMenuItem, false);
            }
        });

        this.m_searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setItemsVisibility(menu, m_searchMenuItem, true);
                return false;
            }
        });


        return true;
    }

    /**
     * Changes the visibility of every item in the menu except the one passed as exception, which
     * is left untouched.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Empty arguments keep the current value of that field, so a dialog can change only the city
     * without clearing the region. The list is then cleared and reloaded from page 1.
     */
    public void setLocationFromDialog(String region, String city, String suburb) {
        if (!region.isEmpty()) {
            this.m_criteria.setRegion(region);
        }

        if (!city.isEmpty()) {
            this.m_criteria.setCity(city);
        }

        if (!suburb.isEmpty()) {
            this.m_criteria.setSuburb(suburb);
        }

        clearItems();
        search(1);
    }

    @Override
    public void onRefresh() {
        m_swipeRefresh = true;
        this.m_scrollListener.resetState();
        clearItems();
        search(1);
    }

    public void setBubbleVisibility(int visibility) {

    }

    public void setFabAddAlertVisibility(int visibility) {
        this.m_fabAddAlert.setVisibility(visibility);
    }

    public void setBubbleText(String text) {

    }

    /**
     * Updates only the global current category and the criteria; no search runs until another call
     * such as a submit or refresh.
     */
    public void setCategory(Category category) {
        Application.CURRENT_CATEGORY = category;
        m_criteria.setCategoryID(category.getCategoryId());
        if (SearchAdvertAdapter.m_header != null) {
            SearchAdvertAdapter.m_header.setCategory();
        }
    }

    /**
     * Indexes outside 0 to 3 fall back to ordering by date.
     */
    public String getSortBy(int selectedSortItem) {
        String sortBy;
        sortBy = (selectedSortItem == 0) ? OrderByEnum.DATE.getValue()
                : (selectedSortItem == 1) ? OrderByEnum.PRICE.getValue()
                : (selectedSortItem == 2) ? OrderByEnum.PRICE.getValue()
                : (selectedSortItem == 3) ? OrderByEnum.PHOTO.getValue() : OrderByEnum.DATE.getValue();
        return sortBy;
    }

    /**
     * Replaces the whole criteria object; the next search call sends it after overwriting its
     * paging fields.
     */
    public void setSearchCriteria(SearchCriteria searchCriteria) {
        this.m_criteria = searchCriteria;
    }

    /**
     * The section is lower-cased and "general" becomes empty, for example "General" gives "" and
     * "Motors" gives "motors"; a null or empty section is also sent as empty.
     */
    private void sendAdImpression(Advert advert, String promotion) {
        String section = advert.getSection();
        if (section != null && !section.isEmpty()) {
            section = section.toLowerCase();
            if (section.equals("general")) {
                section = "";
            }
        } else {
            section = "";
        }

        IRetrofitAdverts adService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<Void> impressionCall = adService.sendAdImpression(section, promotion, advert.getId());
        // Each impression is its own request; a reachability failure shows the connection error
        // without a target view, and any other failure shows the generic error.
        impressionCall.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(final Call<Void> call, final Response<Void> response) {

                if (m_progDialog != null) {
                    m_progDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                if (t instanceof java.net.ConnectException || t instanceof java.net.UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }
}
