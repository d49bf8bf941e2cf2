/*
 * Gson target shared by IdResult and StringIdResult, which add an id to these two fields; either
 * field stays null when its key is missing from the response.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

/**
 * Status of a call: statusMessage is "success" when it worked, errorMessage says why not.
 */
public class BasicResult
{
	@SerializedName ("statusMessage")
	private String StatusMessage;

	@SerializedName ("errorMessage")
	private String ErrorMessage;

	public String getStatusMessage()
	{
		return StatusMessage;
	}

	public void setStatusMessage(String statusMessage)
	{
		StatusMessage = statusMessage;
	}

	public String getErrorMessage()
	{
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		ErrorMessage = errorMessage;
	}
}
