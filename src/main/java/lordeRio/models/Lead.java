/*
 * Carries one lead as Gson reads it from JSON. It holds contact details, the advert the lead
 * concerns (as a nested Advert and as AdvertId and AdvertUrl), state, notification destination,
 * several flags and an optional LeadMatch of related adverts. Every scalar value, flags included,
 * is a String. Apart from a few string constants, the class only stores values through its getters
 * and setters.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Lead implements Serializable
{
    /**
     * Gson creates instances through this no-argument constructor, so any field whose key is
     * absent from the JSON stays null.
     */
    public Lead () {

    }

    public final static String MATCHED = "MATCHED";
    public final static String INBOX = "INBOX";

    public final static String PHONE = "PHONE";

    public final static String EMAIL = "EMAIL";

    /**
     * Server id of the lead itself, separate from AdvertId and UserId, which refer to other
     * records.
     */
    @SerializedName ("id")
    private String Id;

    /**
     * Nested advert object; Java serialization of a Lead serialises it too, so Advert has to be
     * Serializable for that to work.
     */
    @SerializedName ("advert")
    private Advert Advert;

    @SerializedName ("advertId")
    private String AdvertId;

    @SerializedName ("advertUrl")
    private String AdvertUrl;

    /**
     * Creation time kept as the raw JSON string.
     */
    @SerializedName ("createdOn")
    private String CreatedOn;

    @SerializedName ("email")
    private String Email;

    @SerializedName ("leadFollowed")
    private String LeadFollowed;

    @SerializedName ("leadNotifyDestination")
    private String LeadNotifyDestination;

    @SerializedName ("state")
    private String State;

    @SerializedName ("subState")
    private String SubState;

    @SerializedName ("leadNotifyDestinationType")
    private String LeadNotifyDestinationType;

    @SerializedName ("name")
    private String Name;

    @SerializedName ("phone")
    private String Phone;

    @SerializedName ("source")
    private String Source;

    /**
     * Source and SourceId follow the same name-plus-id pairing as LeadType and LeadTypeId.
     */
    @SerializedName ("sourceId")
    private String SourceId;

    @SerializedName ("leadType")
    private String LeadType;

    @SerializedName ("leadTypeId")
    private String LeadTypeId;

    @SerializedName ("userId")
    private String UserId;

    /**
     * Flag-like values such as this one, RememberMe and SendMeCopy are Strings. Gson turns a JSON
     * true into "true" and a number into its text, so callers must compare strings, not booleans.
     */
    @SerializedName ("allowContactFromSimilarTraders")
    private String AllowContactFromSimilarTraders;

    @SerializedName ("rememberMe")
    private String RememberMe;

    @SerializedName ("sendMeCopy")
    private String SendMeCopy;

    /**
     * Related adverts with their total; null when the JSON has no leadMatch key.
     */
    @SerializedName ("leadMatch")
    private LeadMatch LeadMatch;

    @SerializedName ("message")
    private String Message;

    public String getId()
    {
        return Id;
    }

    public void setId(String id)
    {
        Id = id;
    }

    public Advert getAdvert()
    {
        return Advert;
    }

    public void setAdvert(Advert advert)
    {
        Advert = advert;
    }

    public String getAdvertId()
    {
        return AdvertId;
    }

    public void setAdvertId(String advertId)
    {
        AdvertId = advertId;
    }

    public String getAdvertUrl()
    {
        return AdvertUrl;
    }

    public void setAdvertUrl(String advertUrl)
    {
        AdvertUrl = advertUrl;
    }

    public String getCreatedOn()
    {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn)
    {
        CreatedOn = createdOn;
    }

    public String getEmail()
    {
        return Email;
    }

    public void setEmail(String email)
    {
        Email = email;
    }

    public String getLeadFollowed()
    {
        return LeadFollowed;
    }

    public void setLeadFollowed(String leadFollowed)
    {
        LeadFollowed = leadFollowed;
    }

    public String getLeadNotifyDestination()
    {
        return LeadNotifyDestination;
    }

    public void setLeadNotifyDestination(String leadNotifyDestination)
    {
        LeadNotifyDestination = leadNotifyDestination;
    }

    public String getState()
    {
        return State;
    }

    public void setState(String state)
    {
        State = state;
    }

    public String getSubState()
    {
        return SubState;
    }

    public void setSubState(String subState)
    {
        SubState = subState;
    }

    public String getLeadNotifyDestinationType()
    {
        return LeadNotifyDestinationType;
    }

    public void setLeadNotifyDestinationType(String leadNotifyDestinationType)
    {
        LeadNotifyDestinationType = leadNotifyDestinationType;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getPhone()
    {
        return Phone;
    }

    public void setPhone(String phone)
    {
        Phone = phone;
    }

    public String getSource()
    {
        return Source;
    }

    public void setSource(String source)
    {
        Source = source;
    }

    public String getSourceId()
    {
        return SourceId;
    }

    public void setSourceId(String sourceId)
    {
        SourceId = sourceId;
    }

    public String getLeadType()
    {
        return LeadType;
    }

    public void setLeadType(String leadType)
    {
        LeadType = leadType;
    }

    public String getLeadTypeId()
    {
        return LeadTypeId;
    }

    public void setLeadTypeId(String leadTypeId)
    {
        LeadTypeId = leadTypeId;
    }

    public String getUserId()
    {
        return UserId;
    }

    public void setUserId(String userId)
    {
        UserId = userId;
    }

    public String getAllowContactFromSimilarTraders()
    {
        return AllowContactFromSimilarTraders;
    }

    public void setAllowContactFromSimilarTraders(String allowContactFromSimilarTraders)
    {
        AllowContactFromSimilarTraders = allowContactFromSimilarTraders;
    }

    public String getRememberMe()
    {
        return RememberMe;
    }

    public void setRememberMe(String rememberMe)
    {
        RememberMe = rememberMe;
    }

    public String getSendMeCopy()
    {
        return SendMeCopy;
    }

    public void setSendMeCopy(String sendMeCopy)
    {
        SendMeCopy = sendMeCopy;
    }

    public String getMessage()
    {
        return Message;
    }

    public void setMessage(String message)
    {
        Message = message;
    }

    public LeadMatch getLeadMatch()
    {
        return LeadMatch;
    }

    public void setLeadMatch(LeadMatch leadMatch)
    {
        LeadMatch = leadMatch;
    }


}
