/*
 * Gson reads the response into three nested levels: the result holds Data, Data holds three Region
 * objects, and each Region has an id and a name. A reader must check every step for null, because
 * a missing "data" key leaves getData() null, just as an absent level does.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

/**
 * Response of IRetrofitMap.getAddress: the regions that contain a map point. Each level is null
 * when the point has none.
 */
public class MapAddressResult
{
	/**
	 * The field and its type share the name Data; where a type is expected, Data still means the
	 * nested class.
	 */
	@SerializedName ("data")
	private Data Data;

	public Data getData()
	{
		return Data;
	}

	public void setData(Data data)
	{
		Data = data;
	}

	/**
	 * Province (parentRegion), city (childRegion) and suburb of the point.
	 */
	public static class Data
	{
		@SerializedName ("parentRegion")
		private Region ParentRegion;

		@SerializedName ("childRegion")
		private Region ChildRegion;

		@SerializedName ("suburb")
		private Region Suburb;

		public Region getParentRegion()
		{
			return ParentRegion;
		}

		public void setParentRegion(Region parentRegion)
		{
			ParentRegion = parentRegion;
		}

		public Region getChildRegion()
		{
			return ChildRegion;
		}

		public void setChildRegion(Region childRegion)
		{
			ChildRegion = childRegion;
		}

		public Region getSuburb()
		{
			return Suburb;
		}

		public void setSuburb(Region suburb)
		{
			Suburb = suburb;
		}
	}

	/**
	 * One level of the address. RegionId is the server id of the province, city or suburb, the
	 * same id the stored Region, City and Suburb rows carry.
	 */
	public static class Region
	{
		@SerializedName ("regionId")
		private String RegionId;

		@SerializedName ("name")
		private String Name;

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
	}
}
