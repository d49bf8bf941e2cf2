/*
 * Retrofit lookups for location lists (regions, cities and suburbs), each parsed into an
 * ArrayList. getCategory and getRegions use the same paths as in IRetrofitCategories.
 */
package lordeRio.retrofitInterfaces;

import java.util.ArrayList;

import lordeRio.models.Category;
import lordeRio.models.City;
import lordeRio.models.Region;
import lordeRio.models.Suburb;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IRetrofitRegions {

    /**
     * Relative path, so it is resolved under the base URL's path rather than from the host root.
     */
    @GET("service/classification/category")
    Call<ArrayList<Category>> getCategory();

    @GET("/service/classification/region")
    Call<ArrayList<Region>> getRegions();

    @GET("/service/classification/city")
    Call<ArrayList<City>> getCities();

    @GET("/service/classification/suburb")
    Call<ArrayList<Suburb>> getSuburb();

}
