/*
 * SerializedName maps JSON "id" onto SuburbId, so the server id and Sugar's own row id stay apart.
 * The class is Serializable, so a Suburb can be passed in a Bundle or Intent extra. The name is a
 * plain String and is null when the key is missing.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Sugar ORM record. SuburbId is the server id, stored in the suburb_id column separately from
 * the Sugar row id. CityId (column city_id) links the suburb to its City.
 */
public class Suburb extends SugarRecord implements Serializable
{
	@SerializedName ("id")
	private String SuburbId;

	@SerializedName ("cityId")
	private String CityId;

	@SerializedName ("name")
	private String Name;

	public String getSuburbId()
	{
		return SuburbId;
	}

	public void setSuburbId(String suburbId)
	{
		SuburbId = suburbId;
	}

	public String getCityId()
	{
		return CityId;
	}

	public void setCityId(String cityId)
	{
		CityId = cityId;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}
}
