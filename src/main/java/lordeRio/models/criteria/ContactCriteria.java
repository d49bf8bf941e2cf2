/*
 * Gson body for the request sent by IRetrofitMessage.sendReply. Each field is written under the
 * lowercase key in its annotation, so the capitalised Java names never reach the wire. Getters and
 * setters only store values. The two check helpers hand off to Utils and never read the fields.
 */
package lordeRio.models.criteria;

import com.google.gson.annotations.SerializedName;

import lordeRio.tools.Utils;

public class ContactCriteria {
    @SerializedName("advertId")
    private String AdvertId;
    /**
     * Kept as a String, so it is sent as a JSON string rather than true or false, and Gson's
     * default setup leaves it out entirely when null.
     */
    @SerializedName("allowContactFromSimilarTraders")
    private String AllowContactFromSimilarTraders;
    @SerializedName("email")
    private String Email;
    @SerializedName("id")
    private String Id;
    @SerializedName("name")
    private String Name;
    @SerializedName("phone")
    private String Phone;
    /**
     * These two primitive booleans default to false. Unlike the null-able String fields, Gson
     * always writes them to the JSON.
     */
    @SerializedName("rememberMe")
    private boolean RememberMe;
    @SerializedName("sendMeCopy")
    private boolean SendMeCopy;
    @SerializedName("userId")
    private String UserId;
    @SerializedName("message")
    private String message;


    /**
     * Static, so a number can be checked before any ContactCriteria exists. The result is whatever
     * Utils.validatePhoneNumber returns for the given string.
     */
    public static boolean validatePhoneNumber(String mobileNumber) {

        return Utils.validatePhoneNumber(mobileNumber);
    }

    public String getId() {

        return Id;
    }

    public void setId(String id) {

        Id = id;
    }

    public String getAdvertId() {

        return AdvertId;
    }

    public void setAdvertId(String advertId) {

        AdvertId = advertId;
    }

    public String getAllowContactFromSimilarTraders() {

        return AllowContactFromSimilarTraders;
    }

    public void setAllowContactFromSimilarTraders(String allowContactFromSimilarTraders) {

        AllowContactFromSimilarTraders = allowContactFromSimilarTraders;
    }

    public String getEmail() {

        return Email;
    }

    public void setEmail(String email) {

        Email = email;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public String getName() {

        return Name;
    }

    public void setName(String name) {

        Name = name;
    }

    public String getPhone() {

        return Phone;
    }

    public void setPhone(String phone) {

        Phone = phone;
    }

    public String getUserId() {

        return UserId;
    }

    public void setUserId(String userId) {

        UserId = userId;
    }

    /**
     * Checks the string passed in, not the Email field, so callers must pass the value they want
     * checked. Unlike validatePhoneNumber, this one needs an instance.
     */
    public boolean validateEmail(String email) {

        return Utils.validateEmail(email);
    }

    public boolean isRememberMe() {

        return RememberMe;
    }

    public void setRememberMe(boolean rememberMe) {

        RememberMe = rememberMe;
    }

    public boolean isSendMeCopy() {

        return SendMeCopy;
    }

    public void setSendMeCopy(boolean sendMeCopy) {

        SendMeCopy = sendMeCopy;
    }
}
