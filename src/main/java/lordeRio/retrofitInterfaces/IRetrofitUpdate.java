/*
 * Asks the server for the latest app version, sending the app id, package name, version name and
 * build number as query parameters. The reply is parsed into a Version.
 */
package lordeRio.retrofitInterfaces;

import lordeRio.models.Version;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IRetrofitUpdate {
    @GET("/api/AppVersion/LatestVersion")
    Call<Version> getUpdateAvailable(@Query("appGUID") String appId,
                                     @Query("appPackageName") String appName,
                                     @Query("appVersionName") String appVersion,
                                     @Query("appBuildNumber") int appNumber
    );

}
