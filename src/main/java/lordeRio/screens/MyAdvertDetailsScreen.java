/*
 * Shows one of the user's own adverts, taken as a serialized Advert from the launching intent,
 * together with the leads received for it. Its controls let the user switch the advert between
 * active and inactive, delete it after a confirmation dialog, or open its public details screen.
 * initScreen fills the views and starts loadLeadMessages, whose callback hands matching leads to
 * updateLeadsAdapter. A swipe refresh clears the collected leads and reloads page one. Tapping a
 * lead row is expected to reach openLeadMessage, which offers call and e-mail actions for the
 * sender.
 */
package lordeRio.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lordeRio.adapters.LeadsMessageAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.Lead;
import lordeRio.models.LeadMessage;
import lordeRio.models.State;
import lordeRio.models.criteria.AdvertStateCriteria;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitInterfaces.IRetrofitLeads;
import lordeRio.retrofitResults.BasicResult;
import lordeRio.retrofitResults.IdResult;
import lordeRio.retrofitResults.MyLeadsResult;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;
import lordeRio.ui.EndlessRecyclerViewScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAdvertDetailsScreen extends BaseScreen implements SwipeRefreshLayout.OnRefreshListener {

    private TextView m_tvAdPrice;
    private TextView m_tvDescription;
    private TextView m_tvDate;
    private TextView m_tvAdTitle;
    private SwipeRefreshLayout m_swipeRefreshLayout;
    private LinearLayout m_llLinearLayout;
    private LinearLayout m_llActiveAdContainer;
    private LinearLayout m_llInactiveAdContainer;
    private LinearLayout m_llAdContainer;
    private ImageButton m_ibDeleteAd;
    private FloatingActionButton m_fabInactiveAdvert;
    private FloatingActionButton m_fabActiveAdvert;
    private RecyclerView m_myLeadsList;
    private EndlessRecyclerViewScrollListener m_scrollListener;
    private LinearLayoutManager m_layoutManager;
    private LeadsMessageAdapter m_myLeadsMessageAdapter;
    /**
     * Set once in initScreen from the "advert" extra. The click handlers and callbacks read it
     * without null checks, because the screen finishes when it is missing.
     */
    private Advert m_advert;
    /**
     * Page number sent to getMyLeads. onRefresh sets it back to 1.
     */
    private int m_page = 1;

    private GlideImageLoader m_imageLoader;
    /**
     * Every lead received since the last refresh. updateLeadsAdapter uses its size, not the latest
     * batch, to choose between the list and the empty-state layout.
     */
    private ArrayList<LeadMessage> m_allLeads = new ArrayList<>();


    private View.OnClickListener m_activateAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activateAdvert(true);

        }
    };
    private DialogInterface.OnClickListener m_deleteYes = new DialogInterface.OnClickListener() {
        // The confirmation dialog's DELETE button runs this. The advert id and the "Deleted" state
        // go in one call.
        public void onClick(DialogInterface dialog, int id) {
            // As AdvertActionsDialogFragment's delete: state "Deleted" with the user's bearer token.
            final State state = new State();
            state.setState("Deleted");
            IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
            advertService.deleteAdvert("Bearer " + getUserToken(), m_advert.getId(), state).enqueue(new Callback<BasicResult>() {
                @Override
                public void onResponse(Call<BasicResult> call, Response<BasicResult> response) {
                    // On any HTTP response the screen finishes, so the user returns to the
                    // previous screen. A successful status other than 200, such as 204, shows the
                    // problem toast instead of the success toast. A network failure keeps the
                    // screen open.
                    if (response.isSuccessful()) {
                        if (response.code() == 200)
                            Toast.makeText(MyAdvertDetailsScreen.this, "Advert successfully deleted", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(MyAdvertDetailsScreen.this, "There was a problem deleting you advert", Toast.LENGTH_LONG).show();
                    }
                    finish();
                }

                @Override
                public void onFailure(Call<BasicResult> call, Throwable t) {
                    Toast.makeText(MyAdvertDetailsScreen.this, "There was an error deleting you advert", Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    /**
     * The dialog's CANCEL button does nothing extra; the dialog closes by itself.
     */
    private DialogInterface.OnClickListener m_deleteNo = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

        }
    };
    private View.OnClickListener m_advertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only the advert id is passed, under "advert_id", so the details screen gets its own
            // copy of the data.
            Intent advertDetailsIntent = new Intent(MyAdvertDetailsScreen.this, AdvertDetailsScreen.class);

            Bundle extras = new Bundle();
            extras.putSerializable("advert_id", m_advert.getId());
            advertDetailsIntent.putExtras(extras);

            startActivity(advertDetailsIntent);

        }
    };
    private View.OnClickListener m_deactivateAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activateAdvert(false);
        }
    };
    private View.OnClickListener m_deleteAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showConfirmationDialog(MyAdvertDetailsScreen.this, m_deleteYes, m_deleteNo);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_advert_details_screen);

        //Init widgets
        m_tvAdPrice = (TextView) findViewById(R.id.mads_tvAdPrice);
        m_tvDescription = (TextView) findViewById(R.id.mads_tvDescription);
        m_tvDate = (TextView) findViewById(R.id.mads_tvDate);
        m_tvAdTitle = (TextView) findViewById(R.id.mads_tvAdTittle);
        m_swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mads_srlSwipeRefreshLayout);
        m_llLinearLayout = (LinearLayout) findViewById(R.id.alel_llLinearLayout);
        m_myLeadsList = (RecyclerView) findViewById(R.id.mads_rvRecycleView);
        m_llActiveAdContainer = (LinearLayout) findViewById(R.id.mads_llActiveAdContainer);
        m_llInactiveAdContainer = (LinearLayout) findViewById(R.id.mads_llInactiveAdContainer);
        m_fabInactiveAdvert = (FloatingActionButton) findViewById(R.id.mads_fabInactiveAdvert);
        m_fabActiveAdvert = (FloatingActionButton) findViewById(R.id.mads_fabActiveAdvert);
        m_llAdContainer = (LinearLayout) findViewById(R.id.mads_llAdContainer);
        m_ibDeleteAd = (ImageButton) findViewById(R.id.mads_ibDeleteAd);

        //Set on click listeners
        m_fabInactiveAdvert.setOnClickListener(m_activateAdvertOnClickListener);
        m_llInactiveAdContainer.setOnClickListener(m_activateAdvertOnClickListener);
        m_llActiveAdContainer.setOnClickListener(m_deactivateAdvertOnClickListener);
        m_fabActiveAdvert.setOnClickListener(m_deactivateAdvertOnClickListener);
        m_llAdContainer.setOnClickListener(m_advertOnClickListener);
        m_ibDeleteAd.setOnClickListener(m_deleteAdvertOnClickListener);

        //Set layout manager for RecycleView
        m_layoutManager = new LinearLayoutManager(this);
        m_myLeadsList.setLayoutManager(m_layoutManager);
        // The adapter must exist before initScreen, because initScreen sets the adapter's title
        // and starts loading leads into it.
        m_myLeadsMessageAdapter = new LeadsMessageAdapter(this, m_imageLoader);
        m_myLeadsList.setAdapter(m_myLeadsMessageAdapter);
        m_swipeRefreshLayout.setOnRefreshListener(this);

        // initScreen runs before the toolbar setup so that m_advert is known when the title is
        // set. It may call finish(), but onCreate still completes.
        initScreen();
        initializeToolBar();
    }

    private void initScreen() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing bundle and a missing "advert" extra lead to the same result: a centred
            // toast, then finish().
            m_advert = (Advert) bundle.getSerializable("advert");
            if(m_advert != null){
                m_tvAdTitle.setText(m_advert.getTitle());
                m_tvDescription.setText(m_advert.getDescription());
                m_tvAdPrice.setText(m_advert.getFormattedPrice());

                // Only the exact string "Active" shows the active controls on a white background.
                // Every other state shows the inactive controls on light gray. Both pairs are
                // assumed hidden in the layout until this point.
                if (m_advert.getState().equals("Active")) {
                    m_llActiveAdContainer.setVisibility(View.VISIBLE);
                    m_fabActiveAdvert.setVisibility(View.VISIBLE);
                    m_llAdContainer.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    m_llInactiveAdContainer.setVisibility(View.VISIBLE);
                    m_fabInactiveAdvert.setVisibility(View.VISIBLE);
                    m_llAdContainer.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
                try {
                    // The date text comes from Utils.getFormattedDate applied to the current time
                    // in milliseconds. The local dateFormat is not used. Any exception is only
                    // printed, so the date text stays at its layout value.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy");
                    Calendar c = Calendar.getInstance();
                    Long calendarMillis = c.getTimeInMillis();
                   m_tvDate.setText(Utils.getFormattedDate(calendarMillis));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                m_myLeadsMessageAdapter.setTitle(m_advert.getTitle());
                loadLeadMessages();
            }
            else
            {
                loadAdvertFailed();
                finish();
            }
        } else{
            loadAdvertFailed();
            finish();
        }


    }
    public void loadLeadMessages() {
        // The user's leads by e-mail or message (page m_page, 20 a page); the ones about this advert
        // go to LeadsMessageAdapter as LeadMessage.
        IRetrofitLeads leadsService = Settings.getRetrofit().create(IRetrofitLeads.class);
        leadsService.getMyLeads(getCurrentUserId(), m_page, 20, 0).enqueue(new Callback<MyLeadsResult>() {
            @Override
            public void onResponse(Call<MyLeadsResult> call, Response<MyLeadsResult> response) {
                // A failed status, an empty body or a null entity list each stop the spinner and
                // show the snackbar. The adapter and m_allLeads stay unchanged.
                if (!response.isSuccessful() || response.body() == null || response.body().getEntities() == null) {
                    m_swipeRefreshLayout.setRefreshing(false);
                    showMyLeadsListError();
                    return;
                }
                ArrayList<LeadMessage> messages = new ArrayList<>();
                for (Lead lead : response.body().getEntities()) {
                    // The comparison is made on the advert's id, so a lead whose advert id is null
                    // never matches. For example, a page of 20 leads where 3 have this advert's id
                    // yields 3 messages.
                    if (m_advert.getId().equals(lead.getAdvertId())) {
                        LeadMessage message = new LeadMessage();
                        message.setSenderName(lead.getName());
                        message.setSenderEmail(lead.getEmail());
                        message.setSenderContactNumber(lead.getPhone());
                        message.setBody(lead.getMessage());
                        message.setTimeSent(lead.getCreatedOn());
                        messages.add(message);
                    }
                }
                updateLeadsAdapter(messages);
            }

            @Override
            public void onFailure(Call<MyLeadsResult> call, Throwable t) {
                m_swipeRefreshLayout.setRefreshing(false);
                showMyLeadsListError();
            }
        });
    }
    /**
     * Stops the refresh spinner in every case. A non-empty batch is appended to m_allLeads and
     * handed to the adapter. An empty or null batch changes neither.
     */
    public void updateLeadsAdapter(List leadsData) {
        m_swipeRefreshLayout.setRefreshing(false);
        // The adapter receives only the new batch, while m_allLeads keeps the running total. An
        // empty batch after 5 earlier leads therefore keeps the list visible.
        if (leadsData != null && leadsData.size() > 0) {
            m_allLeads.addAll(leadsData);
            m_myLeadsMessageAdapter.setMyLeadsCollection(leadsData);
        }
        if (m_allLeads.size() == 0) {
            m_myLeadsList.setVisibility(View.GONE);
            m_llLinearLayout.setVisibility(View.VISIBLE);
        } else {
            m_myLeadsList.setVisibility(View.VISIBLE);
            m_llLinearLayout.setVisibility(View.GONE);
        }
    }
    public void showMyLeadsListError() {
        showSnackbar(getString(R.string.my_leads_list_error));
    }

    private void initializeToolBar() {

        m_toolbar = (Toolbar) findViewById(R.id.mads_tbToolbar);
        setSupportActionBar(m_toolbar);

        // Ensure m_toolbar exists and then customise
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The screen is already finishing when no advert was passed in
        if (m_advert != null)
            actionBar.setTitle(m_advert.getTitle());


    }
    /**
     * The dialog title always comes from m_advert; the title argument is not read. The sender's
     * name becomes the message only when it is non-empty.
     */
    public void openLeadMessage(LeadMessage lead, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(m_advert.getTitle());
        if (lead.getSenderName() != null && !lead.getSenderName().isEmpty())
            builder.setMessage(lead.getSenderName());

        // The "Cancel" button appears only when the sender has a non-empty e-mail.
        if (lead.getSenderEmail() != null && !lead.getSenderEmail().isEmpty())
            builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        // "Call Now" appears only for a non-empty number. ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call.
        if (lead.getSenderContactNumber() != null && !lead.getSenderContactNumber().isEmpty())
            builder.setNeutralButton("Call Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    String number = Utils.formatNumber(lead.getSenderContactNumber());
                    intent.setData(Uri.parse("tel:" + number));
                    startActivity(intent);
                }
            });
        //senderEmail
        builder.setNegativeButton("Email Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("plain/text");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{lead.getSenderEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "RE: A RESPONSE to your Junk Mail Ad \"" + m_advert.getTitle() + "\" has been received");

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        AlertDialog messageCallUserDialog = builder.create();
        messageCallUserDialog.show();

    }

    /**
     * Replacing m_allLeads, rather than clearing it, resets the count that updateLeadsAdapter uses
     * for its empty-state decision.
     */
    private void clearItems() {
        m_allLeads = new ArrayList<>();
        if (m_myLeadsMessageAdapter != null) {
            m_myLeadsMessageAdapter.clear();
            m_myLeadsMessageAdapter.notifyDataSetChanged();
        }

    }
    @Override
    public void onRefresh() {
        // Steps run in order: drop old leads, return to page 1, reset the scroll listener if one
        // exists, then fetch again. Loading before clearing would wipe the fresh results.
        clearItems();
        m_page = 1;
        if (m_scrollListener != null)
            m_scrollListener.resetState();

        loadLeadMessages();
    }
    public void loadAdvertFailed() {

        // Posting to the UI thread lets this be called from any thread. The toast is centred on
        // screen.
        this.runOnUiThread(new Runnable() {
            public void run() {


                String msg = getString(R.string.ad_details_failed_to_open);
                Toast t = Toast.makeText(MyAdvertDetailsScreen.this,
                        msg,
                        Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });


    }

    /**
     * Sends isActive 1 to activate or 0 to deactivate. On success it swaps the visible control
     * pair, and each pair hides the other.
     */
    public void activateAdvert(Boolean activate) {

        //Set new state
        final AdvertStateCriteria criteria = new AdvertStateCriteria();
        if (activate)
            criteria.setIsActive(1);
        else
            criteria.setIsActive(0);

        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<IdResult> addResults = advertService.setAdvertState(m_advert.getId(), criteria);
        addResults.enqueue(new Callback<IdResult>() {
            @Override
            public void onResponse(Call<IdResult> call, Response<IdResult> response) {
                // A status other than "success" shows the server's error message. An unsuccessful
                // HTTP code shows nothing.
                if (response.isSuccessful()) {
                    IdResult addResult = response.body();
                    if (addResult.getStatusMessage().equals("success")) {

                        if (activate) {
                            m_llActiveAdContainer.setVisibility(View.VISIBLE);
                            m_fabActiveAdvert.setVisibility(View.VISIBLE);
                            m_llInactiveAdContainer.setVisibility(View.GONE);
                            m_fabInactiveAdvert.setVisibility(View.GONE);
                        } else {
                            m_llInactiveAdContainer.setVisibility(View.VISIBLE);
                            m_fabInactiveAdvert.setVisibility(View.VISIBLE);
                            m_llActiveAdContainer.setVisibility(View.GONE);
                            m_fabActiveAdvert.setVisibility(View.GONE);
                        }

                    } else
                        showToast(addResult.getErrorMessage(), null);
                }

            }

            @Override
            public void onFailure(Call<IdResult> call, Throwable t) {
                // Connection refusals and unknown hosts count as connection problems; any other
                // throwable shows the generic error.
                if ((t instanceof ConnectException || t instanceof UnknownHostException))
                    showConnectionError(true, null);
                else
                    showGenericError();
            }
        });

    }

    /**
     * DELETE runs yesClick and CANCEL runs noClick. The builder's show() both creates and displays
     * the dialog.
     */
    public void showConfirmationDialog(Context context, DialogInterface.OnClickListener yesClick,
                                       DialogInterface.OnClickListener noClick) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Delete Ad?");
        builderSingle.setMessage("Are you sure you would like to delete this ad?");

        builderSingle.setPositiveButton("DELETE", yesClick);

        builderSingle.setNegativeButton("CANCEL", noClick);

        builderSingle.show();
    }


}
