/*
 * Lists adverts in a staggered grid that supports pull-to-refresh and endless scrolling. The
 * factory stores a type and a title in the arguments, onCreate builds the default SearchCriteria,
 * and onCreateView wires up the list, adapter, refresh layout and scroll listener before loading
 * page 1. The type "Recommended Ads" sends every load to searchTopAdverts (top listings, 5 per
 * page); any other type goes to search (20 per page). Both methods change the shared m_criteria
 * and m_adverts and pass the results to the adapter. The type "Ads by distance" also shows a
 * distance bubble, and errors are reported through the hosting BaseScreen.
 */
package lordeRio.fragments;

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

import lordeRio.adapters.AdvertAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.SearchCriteria;
import lordeRio.models.enums.OrderByEnum;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitResults.SearchResults;
import lordeRio.screens.BaseScreen;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;
import lordeRio.ui.EndlessRecyclerViewScrollListener;
import lordeRio.ui.RowAdvertItemSpaceDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private View m_view;

	private String m_searchType;
	private String m_title;
	private SearchCriteria m_criteria;
	/**
	 * The list is replaced by each search call and filled in that call's response callback.
	 */
	private ArrayList m_adverts;
	private GlideImageLoader m_imageLoader;
	private EndlessRecyclerViewScrollListener m_scrollListener;


	//View Objects
	private SwipeRefreshLayout m_swipeRefreshLayout;
	private RecyclerView m_advertList;
	private StaggeredGridLayoutManager m_gridLayoutManager;
	private AdvertAdapter m_advertAdapter;
	private View m_vBubbleGradient;
	private CardView m_cvDistanceBubble;
	private TextView m_tvDistanceBubble;

	/**
	 * The page size is written into m_criteria before every request, because the two kinds of
	 * search share the same criteria object.
	 */
	private static int RESULTS_PER_PAGE = 20;
	private static int TOP_RESULTS_PER_PAGE = 5;


	// Factory Method
	public static SearchFragment newInstance(String type, String title) {

		// These keys are read back in onCreate; "type" must be non-null because later code calls
		// equals on it.
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("title", title);
		SearchFragment searchFragment = new SearchFragment();
		searchFragment.setArguments(bundle);

		return searchFragment;
	}


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// The type is compared literally with "Recommended Ads" and "Ads by distance"; any other
		// value runs a regular search.
		m_searchType = getArguments().getString("type");
		m_title = getArguments().getString("title");

		// Default Criteria
		m_criteria = new SearchCriteria();
		// By default the criteria ask for page 1 with no category, region, city or suburb, no
		// image filter, and results ordered by date.
		m_criteria.setPageNumber(1);
		m_criteria.setResultsPerPage(RESULTS_PER_PAGE);
		m_criteria.setTopAds(false);
		m_criteria.setCategoryID("");
		m_criteria.setRegion("");
		m_criteria.setCity("");
		m_criteria.setSuburb("");
		m_criteria.setHasImage(false);
		m_criteria.setFilterOnImages(false);
		m_criteria.setOrderBy(OrderByEnum.DATE.getValue());
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		m_view = inflater.inflate(R.layout.activity_search_fragment, container, false);

		// Glide image loader
		m_imageLoader = new GlideImageLoader(this);

		// Advert list
		m_advertList = (RecyclerView) m_view.findViewById(R.id.sf_rvSearchResults);
		m_advertList.setHasFixedSize(false);

		// Advert list layout manager
		m_gridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.advert_list_span_count), StaggeredGridLayoutManager.VERTICAL);
		m_advertList.setLayoutManager(m_gridLayoutManager);

		// Advert list adapter
		m_advertAdapter = new AdvertAdapter(getActivity(), m_imageLoader, "SearchFragment");

		// The decoration takes 2dp and 106dp converted to pixels for this screen's density.
		m_advertList.addItemDecoration(new RowAdvertItemSpaceDecoration(Utils.dpToPx(getContext(), 2), Utils.dpToPx(getContext(), 106), true));
		m_advertList.setAdapter(m_advertAdapter);

		m_swipeRefreshLayout = (SwipeRefreshLayout) m_view.findViewById(R.id.sf_srlSearchResults);
		m_swipeRefreshLayout.setOnRefreshListener(this);
		// The same primary colour is passed four times, so the refresh spinner does not cycle
		// through colours.
		m_swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary));


		// The bubble views are looked up only for this type; showDistanceBubble depends on them
		// being set.
		if("Ads by distance".equals(m_searchType))
		{
			m_vBubbleGradient = m_view.findViewById(R.id.sf_vBubbleGradient);
			m_cvDistanceBubble = (CardView) m_view.findViewById(R.id.sf_cvDistanceBubble);
			m_tvDistanceBubble = (TextView) m_view.findViewById(R.id.sf_tvDistanceBubble);
			m_vBubbleGradient.setVisibility(View.VISIBLE);
			showDistanceBubble(getString(R.string.ad_distant_bubble_text));
		}

		//Advert endless scroll listener
		m_scrollListener = new EndlessRecyclerViewScrollListener(m_gridLayoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				if(m_searchType.equals("Recommended Ads"))
				{
					searchTopAdverts(page + 1);
				}
				else
				{
					search(page + 1);
				}

			}
		};
		m_advertList.addOnScrollListener(m_scrollListener);


		// Loads the first page as soon as the view exists.
		if(m_searchType.equals("Recommended Ads"))
		{
			searchTopAdverts(1);
		}
		else
		{
			search(1);
		}

		// return the view for this fragment
		return m_view;
	}


	/**
	 * Sets topAds to true and a page size of 5 on the shared criteria; search() sets both back
	 * before it runs.
	 */
	public void searchTopAdverts(int pageNumber) {
		m_adverts = new ArrayList<>();

		if(m_criteria.isFilterOnImages())
		{
			if(m_criteria.isHasImage())
			{
				m_criteria.setHasImage(true);
			}
			else
			{
				m_criteria.setHasImage(false);
			}
		}
		m_criteria.setTopAds(true);
		m_criteria.setResultsPerPage(TOP_RESULTS_PER_PAGE);
		m_criteria.setPageNumber(pageNumber);

		// To create an instance of our retrofit API interface.
		IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);

		// Requests the top listings for the current criteria.
		Call<SearchResults> topListingsResults = lorderioService.getTopListings( m_criteria.toHashMap() );

		// Enqueues the call and await
		topListingsResults.enqueue(new Callback<SearchResults>() {

			@Override
			public void onResponse(Call<SearchResults> call, Response<SearchResults> response) {

				// The refresh indicator is stopped whatever the outcome.
				m_swipeRefreshLayout.setRefreshing(false);

				// Any exception while reading the body, such as a null body or null promoted ads,
				// is handled as a list error.
				try {
					if(response.isSuccessful())
					{
						SearchResults results = response.body();
						ArrayList<Advert> adverts = results.getPromotedAds().getTop();
						// Adds to whatever list the most recent search call created.
						m_adverts.addAll(adverts);

						updateAdvertAdapter(m_adverts);
					}
					else
					{
						showAdvertsListError();
					}
				}
				catch(Exception e)
				{
					showAdvertsListError();
				}
			}

			@Override
			public void onFailure(Call<SearchResults> call, Throwable t)
			{
				m_swipeRefreshLayout.setRefreshing(false);
				t.printStackTrace();

				// A connection failure shows the connection error, and any other failure shows the
				// generic error; unlike search(), this does not clear the list.
				if(t instanceof ConnectException || t instanceof UnknownHostException)
				{
					showConnectionError();
				}
				else
				{
					showGenericError();
				}
			}

		});

	}


	public void search(int pageNumber) {

		// Resets the page size and topAds flag, which searchTopAdverts may have changed on the
		// shared criteria.
		m_adverts = new ArrayList<>();
		m_criteria.setResultsPerPage(RESULTS_PER_PAGE);
		m_criteria.setPageNumber(pageNumber);
		m_criteria.setTopAds(false);

		// To create an instance of our retrofit API interface.
		IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);


		// Requests the search results for the current criteria.
		Call<SearchResults> searchResults = lorderioService.searchAdverts( m_criteria.toHashMap() );



		// Enqueues the call and await
		searchResults.enqueue(new Callback<SearchResults>() {

			@Override
			public void onResponse(Call<SearchResults> call, Response<SearchResults> response) {

				m_swipeRefreshLayout.setRefreshing(false);

				try {
					if(response.isSuccessful())
					{
						SearchResults results = response.body();
						m_adverts.addAll(results.getAds());
						updateAdvertAdapter(m_adverts);
					}
					else
					{
						showAdvertsListError();
					}
				}
				catch(Exception e)
				{
					showAdvertsListError();
				}
			}

			@Override
			public void onFailure(Call<SearchResults> call, Throwable t)
			{
				m_swipeRefreshLayout.setRefreshing(false);
				if(t instanceof ConnectException || t instanceof UnknownHostException)
				{
					showConnectionError();
				}
				else
				{
					// A non-connection failure here clears the list through showAdvertsListError,
					// unlike searchTopAdverts, which shows only a generic error.
					showAdvertsListError();
				}
			}

		});
	}


	public void updateAdvertAdapter(List adverts)
	{
		m_advertAdapter.setAdvertCollection(adverts);
	}


	public void showConnectionError()
	{
		// getActivity() returns null once the fragment is detached, and the null check skips the
		// message in that case.
		BaseScreen baseScreen = (BaseScreen) getActivity();

		if(baseScreen != null)
		{
			baseScreen.showConnectionError(false, m_advertList);
		}
	}


	public void showGenericError()
	{
		BaseScreen baseScreen = (BaseScreen) getActivity();

		if(baseScreen != null)
		{
			baseScreen.showGenericError();
		}
	}


	/**
	 * Any list error wipes every advert already shown, not just the failed page. Once the user has
	 * left the screen (no activity), no message is shown.
	 */
	public void showAdvertsListError()
	{
		m_swipeRefreshLayout.setRefreshing(false);
		if(isAdded())
			((BaseScreen)getActivity()).showSnackbar(getString(R.string.search_advert_list_error));
		clearItems();
	}


	private void clearItems() {
		// The adapter exists only after onCreateView, so this guards calls that arrive before
		// then.
		if (m_advertAdapter != null) {
			m_advertAdapter.clear();
		}
	}


	public void showDistanceBubble(String text)
	{
		// Works only for the "Ads by distance" type, the only case in which these views are looked
		// up.
		m_cvDistanceBubble.setVisibility(View.VISIBLE);
		m_tvDistanceBubble.setText(text);
	}


	@Override
	public void onRefresh() {

		// The endless listener is reset before the items are cleared, so its page count starts
		// over with the reload of page 1.
		m_scrollListener.resetState();
		clearItems();

		if(m_searchType.equals("Recommended Ads"))
		{
			searchTopAdverts(1);
		}
		else
		{
			search(1);
		}
	}


}
