/*
 * Gson target for a response whose "ad" key holds one Advert, left null if absent.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

import lordeRio.models.Advert;

public class AdvertResult {

    @SerializedName("ad")
    private Advert Ad;

    public Advert getAd() {
        return Ad;
    }

    public void setAd(Advert ad) {
        Ad = ad;
    }


}
