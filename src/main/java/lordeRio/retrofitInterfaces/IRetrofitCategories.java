/*
 * Retrofit lookups for classification data: top-level categories, makes for one category, the
 * children of a parent category, and regions. Gson parses each reply into an ArrayList.
 */
package lordeRio.retrofitInterfaces;

import java.util.ArrayList;

import lordeRio.models.Category;
import lordeRio.models.Make;
import lordeRio.models.MakeModelCategory;
import lordeRio.models.Region;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IRetrofitCategories {

    @GET("service/classification/category")
    Call<ArrayList<Category>> getCategory();

    /**
     * categoryId goes in the query string. When it is null, Retrofit leaves the parameter out.
     */
    @GET("/service/classification/make")
    Call<ArrayList<Make>> getMakes(@Query("categoryId") String categoryId);

    /**
     * getMakeModel and getCategories call the same parent path. They differ only in the element
     * type Gson fills: MakeModelCategory or Category.
     */
    @GET("/service/classification/category/parent/{parentId}")
    Call<ArrayList<MakeModelCategory>> getMakeModel(@Path("parentId") String parentId);

    @GET("/service/classification/category/parent/{parentId}")
    Call<ArrayList<Category>> getCategories(@Path("parentId") String parentId);

    @GET("/service/classification/region")
    Call<ArrayList<Region>> getRegions();
}
