/*
 * Gson target for one page of leads: the "entities" list plus the limit, offset and total paging
 * values from the same response, alongside whatever BasicResult carries.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lordeRio.models.Lead;

public class MyLeadsResult extends BasicResult {


    @SerializedName("entities")
    private ArrayList<Lead> Entities;
    /**
     * Paging values are held as strings, so callers must parse them before doing arithmetic; each
     * stays null when its key is missing.
     */
    @SerializedName("limit")
    private String Limit;
    @SerializedName("offset")
    private String Offset;
    @SerializedName("total")
    private String Total;

    public ArrayList<Lead> getEntities() {
        return Entities;
    }

    public void setEntities(ArrayList<Lead> entities) {
        Entities = entities;
    }

    public String getLimit() {
        return Limit;
    }

    public void setLimit(String limit) {
        Limit = limit;
    }

    public String getOffset() {
        return Offset;
    }

    public void setOffset(String offset) {
        Offset = offset;
    }

    public String getTotal() {
        return Total;
    }

    public void setTotal(String total) {
        Total = total;
    }
}
