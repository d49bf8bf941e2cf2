/*
 * Reverse geocoding: turns a latitude and longitude pair into a MapAddressResult. Every request
 * carries a fixed API-key header.
 */
package lordeRio.retrofitInterfaces;

import lordeRio.retrofitResults.MapAddressResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface IRetrofitMap {
    /**
     * The coordinates are Double rather than double, so a null value drops that query parameter
     * instead of sending it.
     */
    @Headers({"X-LORDERIO-APIKEY: YOUR_API_KEY"})
    @GET("/services/api/1.0/regions/method/reverse-geocoding")
    Call<MapAddressResult> getAddress(@Query("latitude") Double latitude, @Query("longitude") Double longitude);
}
