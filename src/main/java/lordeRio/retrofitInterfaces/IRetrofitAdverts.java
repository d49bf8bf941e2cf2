/*
 * Retrofit declarations for advert calls: create, edit, search, load, shorten, report, repeat,
 * record impressions and change state. Each method only describes a request. Retrofit builds the
 * implementation, and each returned Call runs once through execute or enqueue. Authorised calls
 * take the whole Authorization header value as a String, so the caller supplies the full token
 * text.
 */
package lordeRio.retrofitInterfaces;

import java.util.Map;

import lordeRio.models.Advert;
import lordeRio.models.Repeat;
import lordeRio.models.State;
import lordeRio.models.criteria.AdvertStateCriteria;
import lordeRio.models.criteria.ReportCriteria;
import lordeRio.retrofitResults.BasicResult;
import lordeRio.retrofitResults.IdResult;
import lordeRio.retrofitResults.SearchResults;
import lordeRio.retrofitResults.TinyUrlResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface IRetrofitAdverts {

    /**
     * section is placed directly before the word advert with no separator. For example, section
     * "general" gives /service/generaladvert. sendAdImpression builds its path the same way.
     */
    @POST("/service/{section}advert")
    Call<Advert> addAdvert(@Header("Authorization") String authorization,
                           @Path("section") String section, @Body Advert advert);

    /**
     * The body is serialised by Gson as {"IsActive": n}, taken from AdvertStateCriteria.
     */
    @PUT("/services/api/0.2/adverts/{advert_id}/{api_key}")
    Call<IdResult> setAdvertState(@Path("advert_id") String advertId, @Body AdvertStateCriteria advertState);

    @PUT("/service/generaladvert/{id}")
    Call<Advert> putAdvert(@Header("Authorization") String authorization, @Body Advert advert, @Path("id") String advert_id);

    /**
     * Each map entry becomes one query parameter. Retrofit rejects a null key or value when it
     * builds the request.
     */
    @GET("/service/advert/search")
    Call<SearchResults> searchAdverts(@QueryMap Map<String, String> criteria);

    /**
     * Same endpoint as searchAdverts. userId is added after the map entries, so a map that also
     * holds userId sends that parameter twice.
     */
    @GET("/service/advert/search")
    Call<SearchResults> myAdverts(@QueryMap Map<String, String> criteria, @Query("userId") String userId);

    /**
     * No leading slash, so Retrofit resolves this path under the base URL's own path. Paths that
     * start with / are resolved from the host root instead. getTopListings works the same way.
     */
    @GET("service/advert/genericad/{id}")
    Call<Advert> loadAdvert(@Path("id") String id);

    @GET("service/advert/search")
    Call<SearchResults> getTopListings(@QueryMap Map<String, String> criteria);

    @GET("/service/advert/shorten/{advert_id}")
    Call<TinyUrlResult> getTinyUrl(@Path("advert_id") String advertId);

    /**
     * HeaderMap lets the caller set any headers for each call, such as Authorization. The Void
     * result means the response body is thrown away.
     */
    @PUT("/service/generaladvert/report/{advert_id}")
    Call<Void> reportAdvert(@HeaderMap Map<String, String> headers,
                                       @Path("advert_id") String advertId,
                                       @Body ReportCriteria criteria);

    /**
     * ResponseBody returns the raw body without parsing it. The caller must read and close it, and
     * the same applies to repeatDate.
     */
    @PUT("/service/repeat")
    Call<ResponseBody> repeatAdvert(@Header("Authorization") String authorization, @Body Repeat repeat);

    @GET("/service/{section}advert/analytics/adimpression/{promotion}/{adId}")
    Call<Void> sendAdImpression(@Path("section") String section, @Path("promotion") String promotion, @Path("adId") String adId);

    @GET("/service/Repeat/date")
    Call<ResponseBody> repeatDate(@Header("Authorization") String authorization);

    /**
     * Uses the same deactivate path as deactivateAdvert, but sends no Authorization header.
     */
    @PUT("/service/generaladvert/deactivate/{advert_id}")
    Call<BasicResult> advertSetState(@Path("advert_id") String advertId, @Body State state);

    @PUT("/service/generaladvert/archive/{advert_id}")
    Call<BasicResult> archiveAdvert(@Header("Authorization") String authorization, @Path(value = "advert_id") String advertId, @Body State state);

    @PUT("/service/generaladvert/activate/{advert_id}")
    Call<BasicResult> activateAdvert(@Header("Authorization") String authorization, @Path(value = "advert_id") String advertId, @Body State state);

    @PUT("/service/generaladvert/deactivate/{advert_id}")
    Call<BasicResult> deactivateAdvert(@Header("Authorization") String authorization, @Path(value = "advert_id") String advertId, @Body State state);

    /**
     * Same archive path, header and body as archiveAdvert. The two differ only in name.
     */
    @PUT("/service/generaladvert/archive/{advert_id}")
    Call<BasicResult> deleteAdvert(@Header("Authorization") String authorization, @Path(value = "advert_id") String advertId, @Body State state);
}
