/*
 * Adds an int id to BasicResult's status fields; a missing "id" reads as 0.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

/**
 * Status of a call plus the numeric id it touched.
 */
public class IdResult extends BasicResult
{
	@SerializedName ("id")
	private int Id;

	public int getId()
	{
		return Id;
	}

	public void setId(int id)
	{
		Id = id;
	}
}
