/*
 * Holds a user profile as Gson reads it from JSON, one annotated field per key, with a getter and
 * setter for each field. A few getters derive their values: getDisplayName joins the first and
 * last name, getLogo turns a site-relative image path into a full URL, and getIsTrader classifies
 * the account by its package. Fields absent from the JSON stay null for strings and 0 for the two
 * int fields.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

public class User {
  @SerializedName("logo")
  private String Logo;
  @SerializedName("profilePicture")
  private String ProfilePicture;
  @SerializedName("description")
  private String Description;
  /**
   * Unlike the other keys, this one is "Region" with a capital R, and Gson matches names by exact
   * case, so a lower-case "region" key in the JSON does not fill this field.
   */
  @SerializedName("Region")
  private String region;
  @SerializedName("businessName")
  private String BusinessName;
  @SerializedName("postalCode")
  private String PostalCode;
  @SerializedName("suburb")
  private String Suburb;
  @SerializedName("street")
  private String Street;
  @SerializedName("website")
  private String Website;
  @SerializedName("regionId")
  private String RegionId;
  @SerializedName("cityId")
  private String CityId;
  @SerializedName("city")
  private String City;
  @SerializedName("cell")
  private String Cell;
  @SerializedName("tel")
  private String Tel;
  @SerializedName("id")
  private String Id;
  @SerializedName("firstName")
  private String FirstName;
  @SerializedName("lastName")
  private String LastName;
  @SerializedName("suburbId")
  private String SuburbId;
  @SerializedName("financeAccountNumber")
  private String FinanceAccountNumber;
  @SerializedName("vatNumber")
  private String VatNumber;
  @SerializedName("billingAddress")
  private String BillingAddress;
  @SerializedName("groupId")
  private String GroupId;
  @SerializedName("group")
  private String Group;
  @SerializedName("packageId")
  private String PackageId;
  @SerializedName("package")
  private String Package;
  @SerializedName("stateId")
  private String StateId;
  @SerializedName("state")
  private String State;
  @SerializedName("email")
  private String Email;
  /**
   * These are primitive ints, so a key missing from the JSON leaves 0, which cannot be told apart
   * from a real 0. displayUserId is a separate number from the string id.
   */
  @SerializedName("rate")
  private int Rate;
  @SerializedName("displayUserId")
  private int DisplayUserId;

  /**
   * Skips null or empty parts. First name "Ann" with last name "Lee" gives "Ann Lee", last name
   * "Lee" alone gives " Lee" with a leading space, and neither gives an empty string.
   */
  public String getDisplayName() {
    String displayName = "";
    if ((getFirstName() != null) && (getFirstName().length() > 0)) {
      displayName = getFirstName();
    }
    if ((getLastName() != null) && (getLastName().length() > 0)) {
      displayName = displayName + " " + getLastName();
    }
    return displayName;
  }

  public String getId() {
    return this.Id;
  }

  public void setId(String id) {
    this.Id = id;
  }

  public String getCell() {
    return this.Cell;
  }

  public void setCell(String cell) {
    this.Cell = cell;
  }

  public String getFirstName() {
    return this.FirstName;
  }

  public void setFirstName(String firstName) {
    this.FirstName = firstName;
  }

  public String getLastName() {
    return this.LastName;
  }

  public void setLastName(String lastName) {
    this.LastName = lastName;
  }

  public String getTel() {
    return this.Tel;
  }

  public void setTel(String tel) {
    this.Tel = tel;
  }

  /**
   * Only values starting with /images/original/ get the image host put in front of the stored
   * path; for example, "/images/original/a.jpg" comes back as the host followed by that path. Null
   * and any other value are returned unchanged.
   */
  public String getLogo() {
    if ((this.Logo != null) && (this.Logo.startsWith("/images/original/"))) {
      return ("http://images.adsite.example/" + this.Logo);
    }
    return this.Logo;
  }

  public void setLogo(String logo) {
    this.Logo = logo;
  }

  public String getProfilePicture() {
    return this.ProfilePicture;
  }

  public void setProfilePicture(String profilePicture) {
    this.ProfilePicture = profilePicture;
  }

  public String getDescription() {
    return this.Description;
  }

  public void setDescription(String description) {
    this.Description = description;
  }

  public String getRegion() {
    return this.region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getBusinessName() {
    return this.BusinessName;
  }

  public void setBusinessName(String businessName) {
    this.BusinessName = businessName;
  }

  public String getPostalCode() {
    return this.PostalCode;
  }

  public void setPostalCode(String postalCode) {
    this.PostalCode = postalCode;
  }

  public String getSuburb() {
    return this.Suburb;
  }

  public void setSuburb(String suburb) {
    this.Suburb = suburb;
  }

  public String getStreet() {
    return this.Street;
  }

  public void setStreet(String street) {
    this.Street = street;
  }

  public String getWebsite() {
    return this.Website;
  }

  public void setWebsite(String website) {
    this.Website = website;
  }

  public String getRegionId() {
    return this.RegionId;
  }

  public void setRegionId(String regionId) {
    this.RegionId = regionId;
  }

  public String getCityId() {
    return this.CityId;
  }

  public void setCityId(String cityId) {
    this.CityId = cityId;
  }

  public String getCity() {
    return this.City;
  }

  public void setCity(String city) {
    this.City = city;
  }

  public String getSuburbId() {
    return this.SuburbId;
  }

  public void setSuburbId(String suburbId) {
    this.SuburbId = suburbId;
  }

  public String getFinanceAccountNumber() {
    return this.FinanceAccountNumber;
  }

  public void setFinanceAccountNumber(String financeAccountNumber) {
    this.FinanceAccountNumber = financeAccountNumber;
  }

  public String getVatNumber() {
    return this.VatNumber;
  }

  public void setVatNumber(String vatNumber) {
    this.VatNumber = vatNumber;
  }

  public String getBillingAddress() {
    return this.BillingAddress;
  }

  public void setBillingAddress(String billingAddress) {
    this.BillingAddress = billingAddress;
  }

  public String getGroupId() {
    return this.GroupId;
  }

  public void setGroupId(String groupId) {
    this.GroupId = groupId;
  }

  public String getGroup() {
    return this.Group;
  }

  public void setGroup(String group) {
    this.Group = group;
  }

  public String getPackageId() {
    return this.PackageId;
  }

  public void setPackageId(String packageId) {
    this.PackageId = packageId;
  }

  public String getPackage() {
    return this.Package;
  }

  public void setPackage(String aPackage) {
    this.Package = aPackage;
  }

  public String getStateId() {
    return this.StateId;
  }

  public void setStateId(String stateId) {
    this.StateId = stateId;
  }

  public String getState() {
    return this.State;
  }

  public void setState(String state) {
    this.State = state;
  }

  public String getEmail() {
    return this.Email;
  }

  public void setEmail(String email) {
    this.Email = email;
  }

  public int getRate() {
    return this.Rate;
  }

  public void setRate(int rate) {
    this.Rate = rate;
  }

  public int getDisplayUserId() {
    return this.DisplayUserId;
  }

  public void setDisplayUserId(int displayUserId) {
    this.DisplayUserId = displayUserId;
  }

  /**
   * Any package other than exactly "owner" counts as a trader, including differently cased
   * spellings. getPackage() must not be null here, since equals is called on it.
   */
  public boolean getIsTrader() {
    boolean isTrader = false;
    if (!getPackage().equals("owner")) {
      isTrader = true;
    }
    return isTrader;
  }
}
