/*
 * Sends a user's Preferences as a JSON body with PUT, puts the user id in the path, and parses the
 * reply as a BasicResult.
 */
package lordeRio.retrofitInterfaces;

import lordeRio.models.Preferences;
import lordeRio.retrofitResults.BasicResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface IRetrofitPreferences {
    @PUT("/services/api/0.2/preferences/{user_id}/{api_key}")
    Call<BasicResult> updatePreferences(@Path("user_id") String id, @Body Preferences preferences);
}
