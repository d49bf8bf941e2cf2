/*
 * Shows a list of leads in a RecyclerView, one card per lead. The adapter keeps a list that it
 * appends to and clears. It creates a MyLeadsItemCardView for each new row holder and, on binding,
 * hands the lead at that position to the card's renderLead. The lead type string given at
 * construction goes to every card and decides whether email, phone or both are filled in. Tapping
 * a card opens LeadDetailsScreen with the lead as a serializable extra, so the context passed in
 * must be an Activity.
 */
package lordeRio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Lead;
import lordeRio.screens.LeadDetailsScreen;

public class MyLeadsAdapter extends RecyclerView.Adapter<MyLeadsAdapter.MyLeadsViewHolder>{

    /**
     * Backing list. The second constructor keeps the caller's list object itself rather than a
     * copy, so clear and setMyLeadsCollection change that list too.
     */
    private List<Lead>	m_myLeadsList;
    private Context m_context;
    /**
     * Passed to each card on bind. setPremium does not notify the adapter, so a change only
     * reaches rows bound afterwards.
     */
    private boolean m_premium;
    /**
     * Lead type handed to every card, where it is compared with equals, so it must not be null.
     */
    private String m_type;

    public MyLeadsAdapter(Context context,String type){
        // Starts with an empty ArrayList, so rows arrive only through setMyLeadsCollection.
        this(new ArrayList<Lead>(),context,type);
    }

    public MyLeadsAdapter(List<Lead> leadsList,Context context,String type){
        this.m_type=type;
        this.m_myLeadsList = leadsList;
        this.m_context = context;
    }

    public void clear(){
        m_myLeadsList.clear();
        // A full refresh is used because every position is removed at once.
        notifyDataSetChanged();
    }

    public Lead getLeadItem(int position){
        // Returns null instead of throwing for any position outside 0 to size-1, for example -1 or
        // size.
        return position >= 0 && position < m_myLeadsList.size()? m_myLeadsList.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return m_myLeadsList.size();
    }

    @Override
    public void onBindViewHolder(MyLeadsViewHolder holder, int position) {
        Lead item = getLeadItem(position);
        if(item!=null){
            // Holders are reused across positions, so whatever renderLead does not overwrite stays
            // as the previous lead left it.
            holder.getM_item().renderLead(item,m_premium);
        }
    }

    @Override
    public MyLeadsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against parent gives the row the RecyclerView's layout params. attachToRoot is
        // false because the RecyclerView adds the view itself.
        View rowLeadItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_leads_item, parent, false);
        // The adapter's context goes to the card, not the parent's, and the card later casts it to
        // Activity to start the details screen.
        return new MyLeadsViewHolder(new MyLeadsItemCardView(m_context, rowLeadItem,m_type));
    }

    @Override
    public void onViewRecycled(MyLeadsViewHolder holder) {
        super.onViewRecycled(holder);
    }


    public void setMyLeadsCollection(Collection<Lead> leads){
        // Appends rather than replaces: with 10 leads held and 5 passed in, positions 10 to 14 are
        // announced as inserted. The old size has to be read before addAll.
        int startPosition = m_myLeadsList.size();
        m_myLeadsList.addAll(leads);
        notifyItemRangeInserted(startPosition, leads.size());
    }

    public void setPremium(boolean premium){
        m_premium=premium;
    }



    public class MyLeadsViewHolder extends RecyclerView.ViewHolder{

        private MyLeadsItemCardView m_item;

        public MyLeadsViewHolder(MyLeadsItemCardView item) {
            // The inflated row becomes the holder's itemView.
            super(item.getView());
            this.m_item = item;
        }

        public MyLeadsItemCardView getM_item() {
            return m_item;
        }

    }

    /**
     * Holds one row's child views, looked up once when the row is created, and fills them from a
     * lead on each bind.
     */
    public class MyLeadsItemCardView implements View.OnClickListener{

        private Lead	m_lead;
        private View 	m_leadsItemView;
        private Context m_context;
        private LinearLayout m_llContainer;
        private TextView m_tvResponderName;
        private TextView m_tvDateReceived;
        private TextView m_tvAdTitle;
        private TextView m_tvEmail;
        private TextView m_tvTel;
        private TextView m_tvTimeReceived;
        private String m_leadType;

        public MyLeadsItemCardView(Context context,View view,String leadType) {
            // Each lookup casts to the view type the row layout is expected to use for that id.
            m_llContainer=(LinearLayout)view.findViewById(R.id.rmli_llContainer);
            m_tvResponderName=(TextView)view.findViewById(R.id.rmli_tvResponderName);
            m_tvDateReceived=(TextView)view.findViewById(R.id.rmli_tvDateRecieved);
            m_tvAdTitle=(TextView)view.findViewById(R.id.rmli_tvAdTittle);
            m_tvEmail=(TextView)view.findViewById(R.id.rmli_tvEmail);
            m_tvTel=(TextView)view.findViewById(R.id.rmli_tvTel);
            m_tvTimeReceived=(TextView)view.findViewById(R.id.rmli_tvTimeRecieved);
            m_context = context;
            m_leadsItemView = view;
            m_leadType=leadType;
        }

        public View getView() {
            return m_leadsItemView;
        }

        @Override
        public void onClick(View view) {

        }

        /**
         * lead.getAdvert() must not be null; this line sits outside the try below.
         */
        public void renderLead(final Lead lead,boolean premium){

            m_tvAdTitle.setText(lead.getAdvert().getTitle());

            // A literal "NULL" string is treated like a missing name and hides the view.
            if(lead.getName()!= null && !lead.getName().isEmpty() && !lead.getName().equals("NULL")) {
                m_tvResponderName.setText(lead.getName());
                m_tvResponderName.setVisibility(View.VISIBLE);
            } else
                m_tvResponderName.setVisibility(View.GONE);

                // The listener is replaced on every bind and captures this lead, so a reused row
                // opens the lead it currently shows.
                m_llContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(m_context, LeadDetailsScreen.class);
                        Bundle bundle = new Bundle();
                        // The lead travels in the Bundle as a Serializable under the key "lead".
                        bundle.putSerializable("lead", lead);
                        i.putExtras(bundle);
                        ((Activity)m_context).startActivity(i);
                    }
                });

            // INBOX and EMAIL fill only the email, MATCHED fills phone and email, and PHONE fills
            // only the phone. Any other type touches neither view. Since one type is used for
            // every row, a view that a type never sets keeps the state the layout gives it.
            if(m_leadType.equals("INBOX")) {

                if (lead.getEmail() != null && !lead.getEmail().isEmpty() && !lead.getEmail().equals("NULL")) {
                    m_tvEmail.setText(lead.getEmail() + " ");
                    m_tvEmail.setVisibility(View.VISIBLE);
                } else {
                    m_tvEmail.setVisibility(View.GONE);
                }

            }else if(m_leadType.equals("EMAIL")) {

                if (lead.getEmail() != null && !lead.getEmail().isEmpty() && !lead.getEmail().equals("NULL")) {
                    m_tvEmail.setText(lead.getEmail() + " ");
                    m_tvEmail.setVisibility(View.VISIBLE);
                } else {
                    m_tvEmail.setVisibility(View.GONE);
                }

            }else if(m_leadType.equals("MATCHED")) {

                if (lead.getPhone()!= null && !lead.getPhone().isEmpty() && !lead.getPhone().equals("NULL")) {
                    m_tvTel.setText(lead.getPhone() + " ");
                    m_tvTel.setVisibility(View.VISIBLE);
                } else {
                    m_tvTel.setVisibility(View.GONE);
                }

                if (lead.getEmail() != null && !lead.getEmail().isEmpty() && !lead.getEmail().equals("NULL")) {
                    m_tvEmail.setText(lead.getEmail() + " ");
                    m_tvEmail.setVisibility(View.VISIBLE);
                } else {
                    m_tvEmail.setVisibility(View.GONE);
                }
            }else if(m_leadType.equals("PHONE")) {

                if (lead.getPhone()!= null && !lead.getPhone().isEmpty() && !lead.getPhone().equals("NULL")) {
                    m_tvTel.setText(lead.getPhone() + " ");
                    m_tvTel.setVisibility(View.VISIBLE);
                } else {
                    m_tvTel.setVisibility(View.GONE);
                }
            }

            try {

                String dateCreated="";
                String timeCreated="";

                if(lead.getCreatedOn()!=null && !lead.getCreatedOn().isEmpty()) {

                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    DateFormat ndf = new SimpleDateFormat("d MMM yyyy");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
                    // createdOn is split at "T". The first part must be "yyyy-MM-dd" and becomes
                    // "d MMM yyyy". An optional second part in "HH:mm:ss" becomes "hh:mm a", e.g.
                    // "09:30:00" gives "09:30 AM". parse ignores trailing text after the matched
                    // pattern. Month names and AM/PM follow the default locale.
                    String[] separated = lead.getCreatedOn().split("T");
                    if(separated.length>0){
                        try {
                            Date date = df.parse(separated[0]);
                            dateCreated=ndf.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // the time part is only present when the value contains a "T"
                        if(separated.length>1){
                            try {
                                Date dt = sdf.parse(separated[1]);
                                timeCreated=sdfs.format(dt);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Text is written only when a value was produced; otherwise the view keeps
                // whatever text it already had.
                if(!dateCreated.isEmpty()){
                    m_tvDateReceived.setText(dateCreated);
                }

                if(!timeCreated.isEmpty()){
                    m_tvTimeReceived.setText(timeCreated);
                }

            }catch (Exception e){
                // Logs anything else thrown while formatting the date and time, so rendering still
                // finishes and the lead is stored below.
                e.printStackTrace();
            }

                this.m_lead = lead;
        }
    }
}
