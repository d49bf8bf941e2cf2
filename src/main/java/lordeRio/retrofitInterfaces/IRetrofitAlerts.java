/*
 * Retrofit calls to add an alert, list a user's alerts and delete one alert by numeric id. Only
 * addAlert sends an Authorization header. addAlert and deleteAlert return Void, so their response
 * bodies are thrown away.
 */
package lordeRio.retrofitInterfaces;

import lordeRio.models.criteria.SubscriptionCriteria;
import lordeRio.retrofitResults.MyAlertsResults;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRetrofitAlerts {

    @POST("/service/notification/Alert")
    Call<Void> addAlert(@Header("Authorization") String authorization, @Body SubscriptionCriteria subscription);

    @GET("/services/api/0.2/my_alerts/{user_id}/{api_key}")
    Call<MyAlertsResults> getMyAlerts(@Path("user_id") String userId);

    /**
     * alertId is an int and goes into the path as its decimal text.
     */
    @DELETE("/services/api/0.2/my_alerts/{alert_id}/{api_key}")
    Call<Void> deleteAlert(@Path("alert_id") int alertId);
}
