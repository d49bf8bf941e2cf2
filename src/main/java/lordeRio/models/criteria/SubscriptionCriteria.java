/*
 * A caller sets the email, name and filter map before the object is sent, and Gson writes them
 * under "email", "name" and "subscriptions". validateEmail checks any text given to it and never
 * looks at the stored fields.
 */
package lordeRio.models.criteria;

import com.google.gson.annotations.SerializedName;

import lordeRio.tools.Utils;

import java.util.HashMap;

/**
 * Request body for IRetrofitAlerts.addAlert: the email to notify, the alert's name and the search filters of the
 * alert (SearchCriteria.toSubscriptionMap).
 */
public class SubscriptionCriteria
{
	@SerializedName ("email")
	private String Email;

	/**
	 * Maps filter names to values and is written as one nested JSON object.
	 */
	@SerializedName ("subscriptions")
	private HashMap<String, String> Subscriptions;

	@SerializedName ("name")
	private String Name;

	public void setName(String name)
	{
		Name = name;
	}

	/**
	 * Checks the argument only, not this object's email field.
	 */
	public boolean validateEmail(String email)
	{
		return Utils.validateEmail(email);
	}

	public String getEmail()
	{
		return Email;
	}

	public void setEmail(String email)
	{
		Email = email;
	}

	public HashMap<String, String> getSubscriptions()
	{
		return Subscriptions;
	}

	public void setSubscriptions(HashMap<String, String> subscriptions)
	{
		Subscriptions = subscriptions;
	}
}
