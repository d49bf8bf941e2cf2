/*
 * Lists one user's adverts, filtered by the state given to newInstance, in a staggered grid that
 * loads further pages as the user scrolls. onCreate reads the arguments, and onCreateView builds
 * the list and a SearchCriteria, then runs the first search. The endless scroll listener and
 * onRefresh call search again for other pages. search sends one Retrofit request at a time,
 * guarded by m_searching, and its callbacks hand the results to the adapter or report an error
 * through the hosting BaseScreen. m_numFound, taken from each response, decides whether scrolling
 * asks for more pages.
 */
package lordeRio.fragments;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.MyAdvertsAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.SearchCriteria;
import lordeRio.models.enums.OrderByEnum;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitResults.SearchResults;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.MyAdvertsScreen;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;
import lordeRio.ui.EndlessRecyclerViewScrollListener;
import lordeRio.ui.RowAdvertItemSpaceDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAdvertsFragment extends Fragment  implements SwipeRefreshLayout.OnRefreshListener {

    private View m_view;
    private RecyclerView m_advertList;
    private MyAdvertsAdapter m_advertAdapter;
    private GlideImageLoader m_imageLoader;
    /**
     * True while a search request is in flight. search ignores calls until a callback resets it,
     * so scroll events and refreshes cannot stack requests.
     */
    protected boolean m_searching;
    /**
     * Holds the adverts from the most recent response only, because search replaces it with a new
     * list before each request.
     */
    private ArrayList m_adverts;
    private StaggeredGridLayoutManager m_gridLayoutManager;
    protected ProgressDialog m_progDialog;

    private CardView m_cvDistanceBubble;
    private TextView m_tvDistanceBubble;
    private View m_vBubbleGradient;
    private String m_searchType;
    private String m_userId;
    private FragmentManager m_fragmentManager;

    /**
     * Page size sent with every request and used by the load-more check.
     */
    private static int RESULTS_PER_PAGE = 20;
    private static int TOP_RESULTS_PER_PAGE = 5;

    private SearchCriteria m_criteria;
    /**
     * Total match count reported by the server for the current criteria. It stays 0 until the
     * first response arrives, which keeps the load-more check from firing.
     */
    private int m_numFound;

    private EndlessRecyclerViewScrollListener m_scrollListener;

    public MyAdvertsFragment() {
    }

    /**
     * Stores the state filter and user id in the arguments Bundle, which the framework keeps when
     * it recreates the fragment.
     */
    public static MyAdvertsFragment newInstance(String type, String userId) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("userId", userId);
        MyAdvertsFragment fragment = new MyAdvertsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance. A fragment built with the bare constructor
        // has null arguments and throws here.
        m_searchType = getArguments().getString("type");
        m_userId = getArguments().getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.activity_my_ads_fragment, container, false);

        m_imageLoader = new GlideImageLoader(this);
        m_advertList = (RecyclerView) m_view.findViewById(R.id.ma_rvSearchResults);

        m_advertList.setHasFixedSize(false);

        m_gridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.advert_list_span_count), StaggeredGridLayoutManager.VERTICAL);

        m_advertList.setLayoutManager(m_gridLayoutManager);

        m_advertAdapter = new MyAdvertsAdapter(getActivity(), m_imageLoader, getFragmentManager());

        // Spacing decoration built from 2dp and 106dp, each converted to pixels for the screen's
        // density.
        m_advertList.addItemDecoration(new RowAdvertItemSpaceDecoration(Utils.dpToPx(getContext(), 2), Utils.dpToPx(getContext(), 106), true));

        m_advertList.setAdapter(m_advertAdapter);

        // Built once per view and reused. search changes only the paging and the top-ads flag, so
        // the keyword and state set below stay fixed until the view is recreated.
        m_criteria = new SearchCriteria();
        m_criteria.setPageNumber(1);
        m_criteria.setResultsPerPage(RESULTS_PER_PAGE);
        m_criteria.setTopAds(false);
        m_criteria.setCategoryID("");
        m_criteria.setRegion("");
        m_criteria.setCity("");
        m_criteria.setSuburb("");
        m_criteria.setUserId(m_userId);
        m_criteria.setHasImage(false);
        m_criteria.setFilterOnImages(false);
        // The static keyword is read once, when the view is created; a later change to it does not
        // reach this criteria object.
        if (MyAdvertsScreen.SEARCH_STRING != null && !MyAdvertsScreen.SEARCH_STRING.isEmpty()) {
            m_criteria.setKeyword(MyAdvertsScreen.SEARCH_STRING);
        }

        // Any type other than the three listed, including an empty string, leaves the state null.
        // A null type throws at this equals call.
        if(m_searchType.equals("ACTIVE")){
            //Get all active ads
            m_criteria.setState("Active");
        }else if(m_searchType.equals("INACTIVE")){
            //get all inactive ads
            m_criteria.setState("Inactive");
        }else if(m_searchType.equals("PENDING")){
            //Get all pending ads
            m_criteria.setState("Pending");
        }else{
            //No Criteria for state
            m_criteria.setState(null);
        }

        m_criteria.setOrderBy(OrderByEnum.DATE.getValue());

        m_scrollListener = new EndlessRecyclerViewScrollListener(m_gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // With RESULTS_PER_PAGE 20 and m_numFound 45: page 2 gives 40 < 45 and loads,
                // page 3 gives 60 and stops. With 20 or fewer results, no further page loads.
                if( m_numFound > RESULTS_PER_PAGE){
                    if( (page * RESULTS_PER_PAGE) < m_numFound){
                        // While an earlier page is still loading, search ignores this call.
                        search( page + 1);
                    }
                }
            }
        };

        m_advertList.addOnScrollListener(m_scrollListener);

        // The first page is requested as soon as the view exists.
        search(1);

        return m_view;
    }

    public void search( int pageNumber) {

        if(!m_searching) {
            m_searching = true;

            // The progress dialog is created and shown only while m_progDialog is null. The
            // callbacks dismiss it but keep the instance in the field, so only the first search
            // shows it.
            if(m_progDialog == null) {
                m_progDialog = new ProgressDialog(getActivity());
                m_progDialog.setMessage("Please Wait...");
                m_progDialog.setCancelable(false);
                m_progDialog.show();
            }

            m_adverts = new ArrayList();

            m_criteria.setResultsPerPage(RESULTS_PER_PAGE);
            m_criteria.setPageNumber( pageNumber);
            m_criteria.setTopAds(false);
            IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);

            Call<SearchResults> searchResults = lorderioService.searchAdverts(m_criteria.toHashMap());
            searchResults.enqueue(new Callback<SearchResults>() {

                @Override
                public void onResponse(Call<SearchResults> call, Response<SearchResults> response) {
                    // Cleared first, so a later scroll or refresh can search again even if
                    // handling this response throws.
                    m_searching = false;

                    if (m_progDialog != null) {
                        m_progDialog.dismiss();
                    }

                    // The catch also covers a successful response with a null body: getAds then
                    // throws, and the list is cleared with an error.
                    try {
                        if (response.isSuccessful()) {

                            SearchResults results = response.body();

                            ArrayList<Advert> adverts = results.getAds();

                            // Updated on every successful page, so a change in the server total
                            // between pages moves the load-more limit.
                            m_numFound = results.getTotal();

                            // An empty or missing page leaves the adapter unchanged.
                            if (adverts != null && adverts.size() > 0) {

                                m_adverts.addAll(adverts);
                                updateAdvertAdapter(m_adverts);

                            }

                        } else {
                            showAdvertsListError();
                        }
                    } catch (Exception e) {
                        showAdvertsListError();
                    }
                }

                @Override
                public void onFailure(Call<SearchResults> call, Throwable t) {
                    m_searching = false;

                    if (m_progDialog != null) {
                        m_progDialog.dismiss();
                    }

                    // Connection and host lookup failures show the connection error and keep the
                    // current items. Any other failure shows the list error, which also clears
                    // them.
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError();
                    } else {
                        showAdvertsListError();
                    }
                }
            });
        }
    }

    public void updateAdvertAdapter(List adverts) {
        m_advertAdapter.setAdvertCollection(adverts);
    }

    public void showConnectionError() {
        // getActivity returns null once the fragment is detached, and then nothing is shown.
        BaseScreen baseScreen = ((BaseScreen) getActivity());
        if (baseScreen != null) {
            baseScreen.showConnectionError(false, m_advertList);
        }
    }

    public void showGenericError() {
        BaseScreen baseScreen = ((BaseScreen) getActivity());
        if (baseScreen != null) {
            baseScreen.showGenericError();
        }
    }

    /**
     * Like the other error helpers, this one shows nothing once the fragment has no activity.
     */
    public void showAdvertsListError() {
        if (isAdded())
            ((BaseScreen) getActivity()).showSnackbar(getString(R.string.search_advert_list_error));
        // Runs even when the fragment is detached, so the adapter is cleared either way.
        clearItems();
    }

    private void clearItems() {
        if (m_advertAdapter != null) {
            m_advertAdapter.clear();
        }
    }

    public void showDistanceBubble(String text) {
        m_cvDistanceBubble.setVisibility(View.VISIBLE);
        m_tvDistanceBubble.setText(text);
    }


    @Override
    public void onRefresh() {
        // Resets the scroll listener's state so load-more tracking starts again from the first
        // page. If an earlier request is still running, the search(1) below is ignored.
        m_scrollListener.resetState();
        clearItems();
        search(1);
    }
}
