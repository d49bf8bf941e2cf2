/*
 * Same as IdResult, except that the id is kept as a String and is null when the key is missing.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

/**
 * Status of a call plus the id, as text, of what it created.
 */
public class StringIdResult extends BasicResult
{
	@SerializedName ("id")
	private String Id;

	public String getId()
	{
		return Id;
	}

	public void setId(String id)
	{
		Id = id;
	}
}
