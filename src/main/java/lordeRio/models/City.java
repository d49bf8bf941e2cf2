/*
 * Stores a city both as a Gson-mapped object and as a Sugar ORM row, with its server id in CityId
 * and its region as a RegionId string. getSuburbs queries stored Suburb rows whose city_id equals
 * this CityId, so it returns only suburbs saved beforehand.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class City extends SugarRecord implements Serializable
{
	@SerializedName ("id")
	private String CityId;

	@SerializedName ("regionId")
	private String RegionId;

	@SerializedName ("name")
	private String Name;

	@SerializedName ("latitude")
	private float Latitude;

	@SerializedName ("longitude")
	private float Longitude;

	public String getCityId()
	{
		return CityId;
	}

	public void setCityId(String cityId)
	{
		CityId = cityId;
	}

	public String getRegionId()
	{
		return RegionId;
	}

	public void setRegionId(String regionId)
	{
		RegionId = regionId;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}

	public List<Suburb> getSuburbs()
	{
		return Suburb.find(Suburb.class, "city_id = ?", getCityId());
	}

}
