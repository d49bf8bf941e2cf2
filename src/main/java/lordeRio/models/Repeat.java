/*
 * Carries the strings Gson reads from the JSON array under the key "Ads".
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Repeat {
  @SerializedName("Ads")
  private ArrayList<String> Ads;

  public ArrayList<String> getAds() {
    return this.Ads;
  }

  public void setAds(ArrayList<String> ads) {
    this.Ads = ads;
  }
}
