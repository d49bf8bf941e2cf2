/*
 * Gson writes this object as JSON with the single key "email"; under Gson's default settings a
 * null email is left out. validateEmail only forwards to Utils.
 */
package lordeRio.models.criteria;

import com.google.gson.annotations.SerializedName;

import lordeRio.tools.Utils;

/**
 * Request body for IRetrofitAdverts.reportAdvert: the reporter's email. The message and reason go
 * in headers.
 */
public class ReportCriteria
{
	@SerializedName ("email")
	private String Email;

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
}
