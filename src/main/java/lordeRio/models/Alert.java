/*
 * Gson target for one alert: the keys in SerializedName must match the server's JSON, while the
 * field names themselves are free. Getters and setters only copy values.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

/**
 * One saved search alert of the user, read by Gson from MyAlertsResults. Only IsActive == 1
 * counts as active.
 */
public class Alert
{
	/**
	 * A missing id reads as 0, because the field is a primitive.
	 */
	@SerializedName ("id")
	private long Id;

	@SerializedName ("name")
	private String Name;

	@SerializedName ("keyword")
	private String Keyword;

	@SerializedName ("categoryId")
	private String CategoryId;

	@SerializedName ("description")
	private String Description;

	/**
	 * An int, not a boolean: it is 0 when the key is missing, and a value such as 2 does not count
	 * as active.
	 */
	@SerializedName ("isActive")
	private int IsActive;

	public long getId()
	{
		return Id;
	}

	public void setId(long id)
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

	public String getKeyword()
	{
		return Keyword;
	}

	public void setKeyword(String keyword)
	{
		Keyword = keyword;
	}

	public String getCategoryId()
	{
		return CategoryId;
	}

	public void setCategoryId(String categoryId)
	{
		CategoryId = categoryId;
	}

	public String getDescription()
	{
		return Description;
	}

	public void setDescription(String description)
	{
		Description = description;
	}

	public int getIsActive()
	{
		return IsActive;
	}

	public void setIsActive(int isActive)
	{
		IsActive = isActive;
	}
}
