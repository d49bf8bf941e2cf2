/*
 * Gson target with one String field read from the "id" key, null when the key is absent.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

/**
 * One row of IRetrofitUsers.getIdByEmail: the id of the user with that email.
 */
public class IdByEmailResult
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
