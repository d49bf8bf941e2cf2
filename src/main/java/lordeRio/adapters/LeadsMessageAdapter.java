/*
 * Shows lead messages in a RecyclerView. Each row is wrapped in a MyLeadsMessageItemCardView,
 * which shows the sender name, phone and email when present, plus the body and the day the lead
 * was sent. Tapping a row casts the context to BaseScreen and asks it to open that message
 * together with the title stored through setTitle. Items are appended through setMyLeadsCollection
 * or removed all at once through clear.
 */
package lordeRio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.LeadMessage;
import lordeRio.screens.BaseScreen;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;

public class LeadsMessageAdapter extends RecyclerView.Adapter<LeadsMessageAdapter.MyLeadsMessageViewHolder> {

    private List<LeadMessage> m_myLeadsList;
    private Context m_context;
    /**
     * Read only at click time, so calling setTitle after rows are bound still affects later
     * clicks.
     */
    private String m_title ;

    public LeadsMessageAdapter(Context context, GlideImageLoader imageLoader) {

        this(new ArrayList<LeadMessage>(), context, imageLoader);
    }

    /**
     * The list is stored as is, so clear and setMyLeadsCollection change the caller's list in
     * place.
     */
    public LeadsMessageAdapter(List<LeadMessage> leadMessageList, Context context, GlideImageLoader imageLoader) {
        m_myLeadsList = leadMessageList;
        m_context = context;

    }

    /**
     * Clear list data
     */
    public void clear() {
        m_myLeadsList.clear();
        notifyDataSetChanged();
    }

    /**
     * Determine count of list of lead message objects
     *
     * @return Number of lead message objects
     */
    @Override
    public int getItemCount() {
        return m_myLeadsList.size();
    }

    /**
     * Get a MyLeads Message item
     *
     * @param i Index of lead message in list
     * @return LeadMessage if index is valid, otherwise null
     */
    public LeadMessage getLeadItem(int i) {
        // Out-of-range positions give null, and onBindViewHolder then leaves the row as it is.
        if (i >= 0 && i < m_myLeadsList.size()) {
            return m_myLeadsList.get(i);
        } else {
            return null;
        }
    }

    /**
     * Populate the view holder with the item at the specified index
     *
     * @param myLeadsViewHolder MyLeads Message View holder object
     * @param i                 Index of lead message item in list
     */
    @Override
    public void onBindViewHolder(MyLeadsMessageViewHolder myLeadsViewHolder, int i) {

        LeadMessage lead = getLeadItem(i);

        if (lead != null) {
            // Runs on every bind; because holders are reused, renderLead sets each optional
            // field's visibility in both branches.
            myLeadsViewHolder.getM_item().renderLead(lead);
        }
    }

    /**
     * Configure, create and inflate a View
     *
     * @param viewGroup ViewGroup object
     * @param i         Index
     * @return MyLeads View Holder object
     */
    @Override
    public MyLeadsMessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View rowLeadItem = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_my_leads_message_item, viewGroup, false);
        // The adapter's context is passed to each card, and a click later casts it to BaseScreen,
        // so it must be a BaseScreen.
        return new MyLeadsMessageViewHolder(new MyLeadsMessageItemCardView(m_context, rowLeadItem));
    }

    /**
     * Callback for when a view has been recycled.
     *
     * @param myLeadsViewHolder MyLeads View holder object
     */
    @Override
    public void onViewRecycled(MyLeadsMessageViewHolder myLeadsViewHolder) {

        super.onViewRecycled(myLeadsViewHolder);

    }

    /**
     * Insert new items into an existing list
     *
     * @param leadMessages Collection of lead messages
     */
    public void setMyLeadsCollection(Collection<LeadMessage> leadMessages) {

        // New items go after the current last position; for example, with 4 existing and 3 added,
        // positions 4 to 6 are reported as inserted.
        int startPosition = m_myLeadsList.size();
        m_myLeadsList.addAll(leadMessages);

        notifyItemRangeInserted(startPosition, leadMessages.size());
    }

    public class MyLeadsMessageItemCardView implements View.OnClickListener {

        private TextView m_tvEmail;
        private TextView m_tvTel;
        private LinearLayout m_llContainer;
        private TextView m_tvDetails;
        private TextView m_tvDate;
        private TextView m_tvSenderName;

        private Context m_context;
        private View m_leadsItemView;
        private LeadMessage m_lead;

        public MyLeadsMessageItemCardView(Context context, View view) {

            // Initialize this card item view
            m_tvEmail = (TextView) view.findViewById(R.id.rmlmi_tvEmail);
            m_tvTel = (TextView) view.findViewById(R.id.rmlmi_tvTel);
            m_llContainer = (LinearLayout) view.findViewById(R.id.rmlmi_llContainer);
            m_tvDetails = (TextView) view.findViewById(R.id.rmlmi_tvDetails);
            m_tvDate = (TextView) view.findViewById(R.id.rmlmi_tvDate);
            m_tvSenderName = (TextView) view.findViewById(R.id.rmlmi_tvSendername);
            m_context = context;
            m_leadsItemView = view;
            // Registered once for each card; the click then opens whichever lead renderLead stored
            // last.
            m_llContainer.setOnClickListener(this);
        }

        public View getView() {
            return m_leadsItemView;
        }

        public void renderLead(LeadMessage lead) {

            // Each contact field is shown only when non-null and non-empty, and hidden otherwise,
            // so a reused row drops fields its previous lead had.
            if(lead.getSenderName() != null && !lead.getSenderName().isEmpty()){
                m_tvSenderName.setText(lead.getSenderName());
                m_tvSenderName.setVisibility(View.VISIBLE);
            }
            else{
                m_tvSenderName.setVisibility(View.GONE);
            }


            if(lead.getSenderContactNumber() != null && !lead.getSenderContactNumber().isEmpty()){
                m_tvTel.setText(lead.getSenderContactNumber());
                m_tvTel.setVisibility(View.VISIBLE);
            }
            else{
                m_tvTel.setVisibility(View.GONE);
            }

            if(lead.getSenderEmail() != null && !lead.getSenderEmail().isEmpty()){
                m_tvEmail.setText(lead.getSenderEmail());
                m_tvEmail.setVisibility(View.VISIBLE);
            }
            else{
                m_tvEmail.setVisibility(View.GONE);
            }

            m_tvDetails.setText(lead.getBody());

            Calendar calendar = null ;
            java.util.Date date = null;

            try {

                // Only the first 10 characters are parsed with the "yyyy-MM-dd" pattern, so any
                // time-of-day part is ignored and only the day is shown.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // A null timestamp or one shorter than 10 characters throws here. The exception is
                // caught below, and the date text keeps whatever it showed before.
                date = sdf.parse(lead.getTimeSent().substring(0, 10));

                calendar = Calendar.getInstance();
                calendar.setTime(date);

                m_tvDate.setText(Utils.getFormattedDate(calendar.getTimeInMillis()));
            }
            catch(final Exception e) {
                e.printStackTrace();
            }

            // Stored after the date block; because parse failures are caught, the lead is stored
            // even when its date could not be read.
            m_lead = lead;

        }

        /**
         * Casts the adapter's context to BaseScreen, which throws ClassCastException for any other
         * context, and passes the adapter's current title, which is null until setTitle is called.
         */
        @Override
        public void onClick(View v) {

            ((BaseScreen)m_context).openLeadMessage(m_lead, m_title);

        }
    }

    public class MyLeadsMessageViewHolder extends RecyclerView.ViewHolder {

        private MyLeadsMessageItemCardView m_item;

        public MyLeadsMessageViewHolder(MyLeadsMessageItemCardView myLeadsItemCardView) {
            super(myLeadsItemCardView.getView());
            m_item = myLeadsItemCardView;
        }

        public MyLeadsMessageItemCardView getM_item() {
            return m_item;
        }

    }

    /**
     * Sets the title passed to BaseScreen.openLeadMessage on later clicks; already-bound rows need
     * no rebind because the title is read at click time.
     */
    public void setTitle(String title) {
        this.m_title = title;

    }
}
