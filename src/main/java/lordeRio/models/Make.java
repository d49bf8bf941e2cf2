/*
 * Id and name of one make, both kept as Strings exactly as Gson reads them, with null for a
 * missing key.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

/**
 * A make of a category, read by Gson from IRetrofitCategories.getMakes.
 */
public class Make
{
	@SerializedName ("id")
	private String Id;

	@SerializedName ("name")
	private String Name;

	public String getId()
	{
		return Id;
	}

	public void setId(String id)
	{
		Id = id;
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
