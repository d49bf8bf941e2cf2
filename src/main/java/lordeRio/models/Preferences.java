/*
 * Holds user preference flags that Gson reads from upper-case JSON keys, each as an int, plus a
 * userID string. A missing key leaves its int at 0. userID has no @SerializedName, so Gson matches
 * it by the field name userID itself.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

public class Preferences
{
	@SerializedName ("RECEIVE_MESSAGE_VIA_EMAIL")
	private int receiveMessageViaEmail;

	@SerializedName ("AUTO_POPULATE_FIELDS")
	private int autoPopulateFields;

	/**
	 * Unlike the other keys this one is in camel case, so the JSON must spell it exactly as
	 * CanDisplayViewCounter.
	 */
	@SerializedName ("CanDisplayViewCounter")
	private int canDisplayViewCounter;

	@SerializedName ("LOCK_DETAILS")
	private int lockDetails;

	private String userID;

	public int getReceiveMessageViaEmail()
	{
		return receiveMessageViaEmail;
	}

	public void setReceiveMessageViaEmail(int receiveMessageViaEmail)
	{
		this.receiveMessageViaEmail = receiveMessageViaEmail;
	}

	public int getAutoPopulateFields()
	{
		return autoPopulateFields;
	}

	public void setAutoPopulateFields(int autoPopulateFields)
	{
		this.autoPopulateFields = autoPopulateFields;
	}

	public int getCanDisplayViewCounter()
	{
		return canDisplayViewCounter;
	}

	public void setCanDisplayViewCounter(int canDisplayViewCounter)
	{
		this.canDisplayViewCounter = canDisplayViewCounter;
	}

	public int getLockDetails()
	{
		return lockDetails;
	}

	public void setLockDetails(int lockDetails)
	{
		this.lockDetails = lockDetails;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}
}
