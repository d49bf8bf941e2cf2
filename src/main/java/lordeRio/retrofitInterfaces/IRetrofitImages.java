/*
 * Retrofit calls for images stored under an owner id: a multipart upload, a delete by image id,
 * and a raw GET of any image URL.
 */
package lordeRio.retrofitInterfaces;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface IRetrofitImages {

    /**
     * Each map key becomes a part name and each RequestBody becomes that part's content. Both
     * upload and delete answer with a list of strings.
     */
    @Multipart
    @POST("api/storage/{ownerId}/images")
    Call<ArrayList<String>> uploadImage(@PartMap Map<String, RequestBody> images, @Path("ownerId") String advertId);

    @DELETE("api/storage/{ownerId}/images/{image_id}")
    Call<ArrayList<String>> deleteImage(@Path("ownerId") String advertId, @Path("image_id") String imageId);

    @GET
    Call<ResponseBody> getImageDetails(@Url String imageUrl);
}
