/*
 * Sugar ORM stores each field of this SugarRecord subclass as a column, and the SerializedName
 * keys let Gson fill the same object from JSON.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * Sugar ORM record: one condition name that a category excludes, filled by SplashScreen from
 * Category's excludedConditions. CategoryId is stored in the category_id column.
 */
public class ExcludedCondition extends SugarRecord
{
	@SerializedName ("categoryId")
	private String CategoryId;

	@SerializedName ("name")
	private String Name;

	public String getCategoryId()
	{
		return CategoryId;
	}

	public void setCategoryId(String categoryId)
	{
		CategoryId = categoryId;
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
