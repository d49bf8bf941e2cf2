/*
 * Gson target for a message: the sender's name, email and number, its body and when it was sent.
 * Every field is a String and none is checked here, so a missing key leaves null.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

/**
 * One message sent about an advert, read by Gson. TimeSent starts with a yyyy-MM-dd date.
 */
public class LeadMessage
{
	@SerializedName ("senderName")
	private String SenderName;

	@SerializedName ("senderEmail")
	private String SenderEmail;

	@SerializedName ("senderContactNumber")
	private String SenderContactNumber;

	@SerializedName ("body")
	private String Body;

	/**
	 * Kept as text; because it starts with yyyy-MM-dd, its first ten characters are the date.
	 */
	@SerializedName ("timeSent")
	private String TimeSent;

	public String getSenderName()
	{
		return SenderName;
	}

	public void setSenderName(String senderName)
	{
		SenderName = senderName;
	}

	public String getSenderEmail()
	{
		return SenderEmail;
	}

	public void setSenderEmail(String senderEmail)
	{
		SenderEmail = senderEmail;
	}

	public String getSenderContactNumber()
	{
		return SenderContactNumber;
	}

	public void setSenderContactNumber(String senderContactNumber)
	{
		SenderContactNumber = senderContactNumber;
	}

	public String getBody()
	{
		return Body;
	}

	public void setBody(String body)
	{
		Body = body;
	}

	public String getTimeSent()
	{
		return TimeSent;
	}

	public void setTimeSent(String timeSent)
	{
		TimeSent = timeSent;
	}
}
