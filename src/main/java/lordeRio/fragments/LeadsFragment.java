/*
 * Lists one category of leads, chosen by the "type" argument, in a RecyclerView filled page by
 * page from the leads service. newInstance stores the type and onCreate reads it back.
 * onCreateView builds the list and adapter, resets paging to page 1, clears earlier results and
 * starts the first load. Scrolling near the end triggers later pages through the endless scroll
 * listener. Each non-empty page is added to m_allLeads and handed to the adapter; m_allLeads
 * decides whether an empty page switches to the empty-state layout. The floating button opens the
 * photo screen, and openLead opens one lead's details.
 */
package lordeRio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lordeRio.adapters.MyLeadsAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Lead;
import lordeRio.retrofitInterfaces.IRetrofitLeads;
import lordeRio.retrofitResults.MyLeadsResult;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.LeadDetailsScreen;
import lordeRio.screens.TakePhotosScreen;
import lordeRio.ui.EndlessRecyclerViewScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeadsFragment extends Fragment {
	
	//region Variables

    //region Widgets

    private RecyclerView m_myLeadsList;
    private FloatingActionButton m_fabAddAdvert;
    private RelativeLayout m_rlLinearLayout;
    private LinearLayoutManager m_layoutManager;
    private MyLeadsAdapter m_myLeadsAdapter;
    private View m_view;

    //endregion

    private boolean m_swipeRefresh = false;
    /**
     * The 1-based page number sent as the "page" query value of the next load.
     */
    private int m_page = 1;

    /**
     * Every lead received since the last clearItems(). It is only used to tell whether any page so
     * far held leads.
     */
    private ArrayList<Lead> m_allLeads = new ArrayList<Lead>();
    private String m_leadType;
    private EndlessRecyclerViewScrollListener m_scrollListener;

    //endregion

    //region Constructors

    public LeadsFragment() {}

	public static LeadsFragment newInstance(String type) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);

        LeadsFragment fragment = new LeadsFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

    //endregion

    //region Override methods

    @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
    	// Get input variables
		m_leadType = getArguments().getString("type");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.activity_leads_fragment, container, false);

		m_myLeadsList = (RecyclerView)m_view.findViewById(R.id.mlls_rvRecycleView);
		m_fabAddAdvert = (FloatingActionButton)m_view.findViewById(R.id.mlel_fabAddAdvert);
        m_rlLinearLayout = (RelativeLayout)m_view.findViewById(R.id.mlel_rlLinearLayout);

        // Tells the RecyclerView that adapter changes do not change its own size.
        m_myLeadsList.setHasFixedSize(true);

        // Initialize the layoutManager and the adapter
        m_layoutManager = new LinearLayoutManager(getActivity());
        m_myLeadsList.setLayoutManager(m_layoutManager);
        // The adapter also receives the lead type, alongside the host activity.
        m_myLeadsAdapter = new MyLeadsAdapter(getActivity(), m_leadType);
        m_myLeadsList.setAdapter(m_myLeadsAdapter);

        // Add listener to the add advert button
        m_fabAddAdvert.setOnClickListener(m_fabAddAdvertOnClickListener);

        m_scrollListener = new EndlessRecyclerViewScrollListener(m_layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // m_page is set one above the listener's page value; e.g. a callback with page 1
                // requests page 2, following the first load of page 1.
                m_page = page + 1;
                loadLeads();
            }
        };
        m_myLeadsList.addOnScrollListener(m_scrollListener);

        // The first load runs on every view creation, each time with a new adapter, from page 1.
        m_page = 1;
        // Resets the collected leads before the first page of this view is requested.
        clearItems();
        loadLeads();

        return m_view;
    }

    //endregion
	
	//region Private methods
    
    /**
     * Load leads into the recycler view
     */
    public void loadLeads()
    {
        Map<String, String> query = new HashMap<String, String>();

        // INBOX and EMAIL both send "EmailLead|Message|SMS", MATCHED sends "MatchedLead", and
        // PHONE sends the two call kinds. Any other type adds no leadType and sends only the page.
        if(m_leadType.equals("INBOX"))
        {
            query.put("leadType", "EmailLead|Message|SMS");
        }
        else if(m_leadType.equals("EMAIL"))
        {
            query.put("leadType", "EmailLead|Message|SMS");
        }
        else if(m_leadType.equals("MATCHED"))
        {
            query.put("leadType", "MatchedLead");
        }
        else if(m_leadType.equals("PHONE"))
        {
            query.put("leadType", "CallMissed|CallAnswered");
        }
        query.put("page", String.valueOf(m_page));

        // Instance the lorderioService
        IRetrofitLeads lorderioService = Settings.getRetrofit().create(IRetrofitLeads.class);
        // The host activity must be a BaseScreen, which supplies the token for the "Bearer "
        // header.
        String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();
        Call<MyLeadsResult> myLeadsResults = lorderioService.loadLeads(bearer, query);

        myLeadsResults.enqueue(new Callback<MyLeadsResult>() {
            @Override
            public void onResponse(Call<MyLeadsResult> call, Response<MyLeadsResult> response) {
                try {
                    // A 2xx response whose body or entities are missing throws inside this try. It
                    // then reaches showMyLeadsListError() just as a non-2xx response does.
                    if(response.isSuccessful()) {
                        // Get query results
                        MyLeadsResult results = response.body();
                        ArrayList<Lead> leads = results.getEntities();

                        updateLeadsAdapter(leads);
                    } else {
                        showMyLeadsListError();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showMyLeadsListError();
                }
            }

            @Override
            public void onFailure(Call<MyLeadsResult> call, Throwable t) {
                t.printStackTrace();

                // Connection errors are not shown
                if (!(t instanceof ConnectException) && !(t instanceof UnknownHostException)) {
                    showMyLeadsListError();
                }
            }
        });
    }

    /**
     * Append query results into the adapter
     * @param leads Leads response
     */
    public void updateLeadsAdapter(List leads)
    {
        // An empty page swaps the list for the empty-state layout only when no page so far held a lead.
        if(leads.size() > 0)
        {
            // The page is added to the running list and passed to the adapter as received.
            m_allLeads.addAll(leads);
            m_myLeadsAdapter.setMyLeadsCollection(leads);
        }
        else if(m_allLeads.isEmpty()) {
            // Reached only when this page is empty and no earlier page had leads, e.g. an empty
            // page 1. An empty later page leaves the list as it is.
            m_myLeadsList.setVisibility(View.GONE);
            m_rlLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show error
     */
    public void showMyLeadsListError() {}

    /**
     * Clears all leads
     */
    private void clearItems()
    {
        // Replaced with a new list instead of being cleared in place.
        m_allLeads = new ArrayList<Lead>();

        // The adapter is only cleared and refreshed once it exists.
        if(m_myLeadsAdapter != null) {
            m_myLeadsAdapter.clear();
            m_myLeadsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Open lead details screen
     */
    public void openLead(Lead lead)
    {
        // Create a intent
        Intent i = new Intent(getActivity(), LeadDetailsScreen.class);
        Bundle bundle = new Bundle();
        // The selected lead travels to the details screen as the Serializable extra "lead".
        bundle.putSerializable("lead", lead);

        i.putExtras(bundle);

        // Open intent
        startActivity(i);
    }

    //endregion

    //region Actions

    /**
     * Open take photos screen
     */
    private View.OnClickListener m_fabAddAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The photo screen is started without any extras.
            Intent i = new Intent(getContext(), TakePhotosScreen.class);
            startActivity(i);
        }
    };

    //endregion
  
}
