/*
 * Carries one advert promotion's figures as Gson reads them from JSON, with each field bound to
 * the camel-case key named in its SerializedName. The accessors pass values through untouched, and
 * Serializable lets a whole instance be written by Java serialization.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdPromotion implements Serializable {
    /**
     * The four counters are long, so totals above the int limit of 2,147,483,647 still fit; a
     * missing key leaves a counter at 0.
     */
    @SerializedName("adDailyImpression")
    private long                 AdDailyImpression;
    @SerializedName("adImpression")
    private long                 AdImpression;
    @SerializedName("adPromotionType")
    private String               AdPromotionType;
    /**
     * EndDate stays the raw JSON string; nothing here parses or checks its format, so callers must
     * parse it themselves.
     */
    @SerializedName("endDate")
    private String               EndDate;
    @SerializedName("adView")
    private long                 AdView;
    @SerializedName("adClick")
    private long                 AdClick;

    public long getAdClick() {
        return AdClick;
    }

    public void setAdClick(long adClick) {
        AdClick = adClick;
    }

    public long getAdDailyImpression() {
        return AdDailyImpression;
    }

    public void setAdDailyImpression(long adDailyImpression) {
        AdDailyImpression = adDailyImpression;
    }

    public long getAdImpression() {
        return AdImpression;
    }

    public void setAdImpression(long adImpression) {
        AdImpression = adImpression;
    }

    public String getAdPromotionType() {
        return AdPromotionType;
    }

    public void setAdPromotionType(String adPromotionType) {
        AdPromotionType = adPromotionType;
    }

    public long getAdView() {
        return AdView;
    }

    public void setAdView(long adView) {
        AdView = adView;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }
}
