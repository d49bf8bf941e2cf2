/*
 * Gson writes this object as a JSON user record under the SerializedName keys, to create or change
 * a user. Nothing here checks or links the fields: a caller sets what it needs, and any String it
 * leaves unset stays null. The two validate methods check values passed to them, so a screen can
 * test input before copying it in. validatePhoneNumber is static, so it runs without an object.
 */
package lordeRio.models.criteria;

import com.google.gson.annotations.SerializedName;

import lordeRio.tools.Utils;

/**
 * Request body for IRetrofitUsers.addUser/updateUser/updateTraderUser. With Gson's default
 * settings, null String fields are left out, while both boolean fields are always sent.
 */
public class UserCriteria
{
	/**
	 * While this is null, Gson leaves "id" out under its default settings.
	 */
	@SerializedName ("id")
	private String Id;

	@SerializedName ("emailAddress")
	private String EmailAddress;

	/**
	 * Held as plain text in this object until it is written to JSON.
	 */
	@SerializedName ("password")
	private String Password;

	@SerializedName ("firstName")
	private String FirstName;

	@SerializedName ("surname")
	private String Surname;

	@SerializedName ("receiveMarketing")
	private boolean ReceiveMarketing;

	@SerializedName ("trade")
	private boolean Trade;

	/**
	 * The company, contact and phone fields are plain Strings like the rest; the phone values can
	 * be checked first with validatePhoneNumber.
	 */
	@SerializedName ("companyName")
	private String CompanyName;

	@SerializedName ("contactPerson")
	private String ContactPerson;

	@SerializedName ("landlineNumber")
	private String LandlineNumber;

	@SerializedName ("mobileNumber")
	private String MobileNumber;

	/**
	 * Static, and simply hands the argument to Utils.
	 */
	public static boolean validatePhoneNumber(String phoneNumber)
	{
		return Utils.validatePhoneNumber(phoneNumber);
	}

	/**
	 * Checks the argument only, not this object's email field.
	 */
	public boolean validateEmail(String email)
	{
		return Utils.validateEmail(email);
	}

	public String getId()
	{
		return Id;
	}

	public void setId(String id)
	{
		Id = id;
	}

	public String getEmailAddress()
	{
		return EmailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		EmailAddress = emailAddress;
	}

	public String getPassword()
	{
		return Password;
	}

	public void setPassword(String password)
	{
		Password = password;
	}

	public String getFirstName()
	{
		return FirstName;
	}

	public void setFirstName(String firstName)
	{
		FirstName = firstName;
	}

	public String getSurname()
	{
		return Surname;
	}

	public void setSurname(String surname)
	{
		Surname = surname;
	}

	public boolean isReceiveMarketing()
	{
		return ReceiveMarketing;
	}

	public void setReceiveMarketing(boolean receiveMarketing)
	{
		ReceiveMarketing = receiveMarketing;
	}

	public boolean isTrade()
	{
		return Trade;
	}

	public void setTrade(boolean trade)
	{
		Trade = trade;
	}

	public String getCompanyName()
	{
		return CompanyName;
	}

	public void setCompanyName(String companyName)
	{
		CompanyName = companyName;
	}

	public String getContactPerson()
	{
		return ContactPerson;
	}

	public void setContactPerson(String contactPerson)
	{
		ContactPerson = contactPerson;
	}

	public String getLandlineNumber()
	{
		return LandlineNumber;
	}

	public void setLandlineNumber(String landlineNumber)
	{
		LandlineNumber = landlineNumber;
	}

	public String getMobileNumber()
	{
		return MobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		MobileNumber = mobileNumber;
	}
}
