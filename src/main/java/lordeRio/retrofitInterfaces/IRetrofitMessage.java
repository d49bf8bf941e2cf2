/*
 * Posts a ContactCriteria as a JSON body to the lead email endpoint and parses the reply as a
 * BasicResult.
 */
package lordeRio.retrofitInterfaces;

import lordeRio.models.criteria.ContactCriteria;
import lordeRio.retrofitResults.BasicResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IRetrofitMessage {

    @POST("/service/lead/email")
    Call<BasicResult> sendReply(@Body ContactCriteria criteria);
}
