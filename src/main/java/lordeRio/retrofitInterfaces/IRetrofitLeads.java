/*
 * Two ways to fetch leads into a MyLeadsResult. One is an authorised request driven by a query
 * map. The other puts the user, page, page size and sort code in the path.
 */
package lordeRio.retrofitInterfaces;

import java.util.Map;

import lordeRio.retrofitResults.MyLeadsResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface IRetrofitLeads {

    @GET("/service/lead/myleads")
    Call<MyLeadsResult> loadLeads(@Header("Authorization") String authorization, @QueryMap Map<String, String> criteria);

    /**
     * The three ints are written into the path as decimal text. For example, page 2, 20 per page
     * and order 1 make the path end in /2/20/1.
     */
    @GET("/services/api/0.2/my_email_ads/{user_id}/{api_key}/{page_number}/{per_page}/{order_by}")
    Call<MyLeadsResult> getMyLeads(@Path("user_id") String user_id,
                                         @Path("page_number") int page_number,
                                         @Path("per_page") int per_page,
                                         @Path("order_by") int order_by);
}
