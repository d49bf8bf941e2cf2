/*
 * Holds one region row read by Gson from JSON, with each field filled from the key named in its
 * annotation, and stored as a SugarRecord so that the cities linked to it can be read back from
 * the local database.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.List;

public class Region extends SugarRecord {
  /**
   * Level names and the default country are plain static strings; they are not final, so any code
   * can reassign them.
   */
  public static String PROVINCE = "Province";
  public static String CITY = "City";
  public static String SUBURB = "Suburb";
  public static String COUNTRY = "South Africa";
  @SerializedName("countryId")
  private String CountryId;
  @SerializedName("latitude")
  private float Latitude;
  @SerializedName("longitude")
  private float Longitude;
  @SerializedName("name")
  private String Name;
  @SerializedName("id")
  private String RegionId;

  public String getCountryId() {
    return this.CountryId;
  }

  public void setCountryId(String countryId) {
    this.CountryId = countryId;
  }

  public String getName() {
    return this.Name;
  }

  public void setName(String name) {
    this.Name = name;
  }

  public String getRegionId() {
    return this.RegionId;
  }

  public void setRegionId(String regionId) {
    this.RegionId = regionId;
  }

  /**
   * Each call runs a new query on the local City table, matching region_id to getRegionId(), so it
   * only returns cities that were already saved locally with this region's id.
   */
  public List<City> getCities() {
    return City.find(City.class, "region_id = ?", new String[]{getRegionId()});
  }
}
