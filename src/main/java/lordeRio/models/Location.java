/*
 * Gson target for where an advert is: region, city and suburb, each as a String id with its
 * display name. It is Serializable, so it can go into a Bundle or Intent extra along with whatever
 * holds it, as long as that holder is Serializable too. A level missing from the JSON stays null;
 * BaseScreen.getAdvertAddress skips such parts.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Region, city and suburb of an advert (BaseAdvert's "locations"), each as id and name.
 */
public class Location implements Serializable
{
	@SerializedName ("regionId")
	private String RegionId;

	@SerializedName ("region")
	private String Region;

	@SerializedName ("cityId")
	private String CityId;

	@SerializedName ("city")
	private String City;

	@SerializedName ("suburbId")
	private String SuburbId;

	@SerializedName ("suburb")
	private String Suburb;

	public String getRegionId()
	{
		return RegionId;
	}

	public void setRegionId(String regionId)
	{
		RegionId = regionId;
	}

	public String getRegion()
	{
		return Region;
	}

	public void setRegion(String region)
	{
		Region = region;
	}

	public String getCityId()
	{
		return CityId;
	}

	public void setCityId(String cityId)
	{
		CityId = cityId;
	}

	public String getCity()
	{
		return City;
	}

	public void setCity(String city)
	{
		City = city;
	}

	public String getSuburbId()
	{
		return SuburbId;
	}

	public void setSuburbId(String suburbId)
	{
		SuburbId = suburbId;
	}

	public String getSuburb()
	{
		return Suburb;
	}

	public void setSuburb(String suburb)
	{
		Suburb = suburb;
	}
}
