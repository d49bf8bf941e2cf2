package lordeRio.retrofitResults;

import java.util.ArrayList;

import lordeRio.models.LeadMessage;

public class LeadsMessageResult extends BasicResult{


    // Filled by Gson from the JSON key "adverts"; exposed as leads.
    private ArrayList<LeadMessage> adverts;

    public ArrayList<LeadMessage> getLeads() {
        return adverts;
    }

    public void setLeads(ArrayList<LeadMessage> leads) {
        this.adverts = leads;
    }

}
