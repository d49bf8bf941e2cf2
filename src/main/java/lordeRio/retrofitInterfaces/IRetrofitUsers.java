/*
 * Retrofit declarations for account work: token login, loading private and public profiles,
 * creating and updating users, password reset, preferences, locked-detail checks and image
 * uploads. Only login and loadUser take an Authorization header from the caller. The other calls
 * carry ids or emails in the path or query. Each image upload sends a single multipart part.
 */
package lordeRio.retrofitInterfaces;

import java.util.List;

import lordeRio.models.AccessToken;
import lordeRio.models.PublicUser;
import lordeRio.models.User;
import lordeRio.models.criteria.UserCriteria;
import lordeRio.retrofitResults.BasicResult;
import lordeRio.retrofitResults.IdByEmailResult;
import lordeRio.retrofitResults.IdResult;
import lordeRio.retrofitResults.PreferencesResult;
import lordeRio.retrofitResults.StringIdResult;
import lordeRio.retrofitResults.UserLockedDetailsResult;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IRetrofitUsers {

    /**
     * Form-encoded POST, so grant_type travels as a form field in the body, not in the URL. The
     * Authorization header carries whatever credential string the caller builds.
     */
    @FormUrlEncoded
    @POST("/connect/token")
    Call<AccessToken> login(@Header("Authorization") String authorization, @Field("grant_type") String grantType);

    /**
     * Both values go in the query string, and Retrofit leaves out either one when it is null.
     */
    @GET("/service/user/checkcontactdetailslocked")
    Call<UserLockedDetailsResult> getLockedDetails(@Query("email") String email, @Query("number") String number);

    /**
     * The reply is parsed as a JSON array into a List of IdByEmailResult.
     */
    @GET("/services/api/0.2/query/User/EmailAddress/{email}/1/0/{api_key}")
    Call<List<IdByEmailResult>> getIdByEmail(@Path("email") String email);

    @GET("/service/user/profile")
    Call<User> loadUser(@Header("Authorization") String authorization);

    /**
     * addUser returns a StringIdResult, while updateUser and updateTraderUser return IdResult. The
     * two updates differ only in path segment: users or trader.
     */
    @POST("/services/api/0.2/users/{api_key}")
    Call<StringIdResult> addUser(@Body UserCriteria criteria);

    @PUT("/services/api/0.2/users/{user_id}/{api_key}")
    Call<IdResult> updateUser(@Path("user_id") String userId, @Body UserCriteria criteria);

    @PUT("/services/api/0.2/trader/{user_id}/{api_key}")
    Call<IdResult> updateTraderUser(@Path("user_id") String userId, @Body UserCriteria criteria);

    @GET("/services/api/0.2/reset_password/{email}/{api_key}")
    Call<BasicResult> resetPassword(@Path("email") String email);

    @GET("/services/api/0.2/preferences/{user_id}/{api_key}")
    Call<PreferencesResult> getPreferences(@Path("user_id") String user_id);

    @Headers({"X-LORDERIO-APIKEY: YOUR_API_KEY"})
    @Multipart
    @POST("/services/api/1.0/users/{user_id}/profilepicture")
    Call<BasicResult> updateProfilePicture(@Path("user_id") String userId,  @Part MultipartBody.Part file);

    /**
     * Same single-part upload as updateProfilePicture, but without the API-key header.
     * updateTraderIntroImage follows the same pattern.
     */
    @Multipart
    @POST("/services/api/0.2/trader_logo/{user_id}/{api_key}")
    Call<BasicResult> updateTraderLogo(@Path("user_id") String userId,  @Part MultipartBody.Part file);

    @Multipart
    @POST("/services/api/0.2/trader_intro_image/{user_id}/{api_key}")
    Call<BasicResult> updateTraderIntroImage(@Path("user_id") String userId,  @Part MultipartBody.Part file);

    @GET("/service/user/PublicProfile/{user_id}")
    Call<PublicUser> loadPublicUser(@Path("user_id") String userId);
}
