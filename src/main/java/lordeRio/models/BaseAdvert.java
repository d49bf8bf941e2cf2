/*
 * Holds the fields of an advert as Gson reads them from JSON, with each @SerializedName mapping a
 * camelCase key onto a capitalised field, and exposes them through plain getters and setters.
 * Category, state and condition each arrive as a name plus a separate id string. Category is split
 * over three levels, and state over two. Dates stay unparsed strings and the price is a nullable
 * Float. The one derived value is getFormattedPrice, which turns that Float into an R-prefixed
 * whole-number label with space-separated thousands.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Java serialization of an advert also serialises its AdPromotion and Location lists, so those
 * types must be Serializable too for it to succeed.
 */
public class BaseAdvert implements Serializable
{
	@SerializedName ("id")
	private String Id;

	@SerializedName ("adPromotions")
	private ArrayList<AdPromotion> AdPromotions;

	@SerializedName ("category")
	private String Category;

	@SerializedName ("categoryId")
	private String CategoryId;

	@SerializedName ("subCategory")
	private String SubCategory;

	@SerializedName ("subCategoryId")
	private String SubCategoryId;

	@SerializedName ("subSubCategory")
	private String SubSubCategory;

	@SerializedName ("subSubCategoryId")
	private String SubSubCategoryId;

	@SerializedName ("state")
	private String State;

	@SerializedName ("stateId")
	private String StateId;

	@SerializedName ("subState")
	private String SubState;

	@SerializedName ("subStateId")
	private String SubStateId;

	@SerializedName ("condition")
	private String Condition;

	@SerializedName ("conditionId")
	private String ConditionId;

	/**
	 * Kept as the raw JSON string; nothing in this class parses it into a date type.
	 */
	@SerializedName ("dateCreated")
	private String DateCreated;

	@SerializedName ("dateUpdated")
	private String DateUpdated;

	/**
	 * Protected rather than private, so subclasses can read and write it directly without the
	 * accessors.
	 */
	@SerializedName ("description")
	protected String Description;

	@SerializedName ("locations")
	private ArrayList<Location> Locations;

	@SerializedName ("title")
	private String Title;

	@SerializedName ("affiliateLink")
	private String AffiliateLink;

	/**
	 * A Float rather than a float, so a missing or null JSON price stays null instead of becoming
	 * 0; getFormattedPrice treats null like zero.
	 */
	@SerializedName("price")
	private Float Price;

	public String getId()
	{
		return Id;
	}

	public void setId(String id)
	{
		Id = id;
	}

	public ArrayList<AdPromotion> getAdPromotions()
	{
		return AdPromotions;
	}

	public void setAdPromotions(ArrayList<AdPromotion> adPromotions)
	{
		AdPromotions = adPromotions;
	}

	public String getCategory()
	{
		return Category;
	}

	public void setCategory(String category)
	{
		Category = category;
	}

	public String getCategoryId()
	{
		return CategoryId;
	}

	public void setCategoryId(String categoryId)
	{
		CategoryId = categoryId;
	}

	public String getSubCategory()
	{
		return SubCategory;
	}

	public void setSubCategory(String subCategory)
	{
		SubCategory = subCategory;
	}

	public String getSubCategoryId()
	{
		return SubCategoryId;
	}

	public void setSubCategoryId(String subCategoryId)
	{
		SubCategoryId = subCategoryId;
	}

	public String getSubSubCategory()
	{
		return SubSubCategory;
	}

	public void setSubSubCategory(String subSubCategory)
	{
		SubSubCategory = subSubCategory;
	}

	public String getSubSubCategoryId()
	{
		return SubSubCategoryId;
	}

	public void setSubSubCategoryId(String subSubCategoryId)
	{
		SubSubCategoryId = subSubCategoryId;
	}

	public String getState()
	{
		return State;
	}

	public void setState(String state)
	{
		State = state;
	}

	public String getStateId()
	{
		return StateId;
	}

	public void setStateId(String stateId)
	{
		StateId = stateId;
	}

	public String getSubState()
	{
		return SubState;
	}

	public void setSubState(String subState)
	{
		SubState = subState;
	}

	public String getSubStateId()
	{
		return SubStateId;
	}

	public void setSubStateId(String subStateId)
	{
		SubStateId = subStateId;
	}

	public String getCondition()
	{
		return Condition;
	}

	public void setCondition(String condition)
	{
		Condition = condition;
	}

	public String getConditionId()
	{
		return ConditionId;
	}

	public void setConditionId(String conditionId)
	{
		ConditionId = conditionId;
	}

	public String getDateCreated()
	{
		return DateCreated;
	}

	public void setDateCreated(String dateCreated)
	{
		DateCreated = dateCreated;
	}

	public String getDateUpdated()
	{
		return DateUpdated;
	}

	public void setDateUpdated(String dateUpdated)
	{
		DateUpdated = dateUpdated;
	}


	public String getDescription()
	{
		return Description;
	}

	public void setDescription(String description)
	{
		Description = description;
	}

	public ArrayList<Location> getLocations()
	{
		return Locations;
	}

	public void setLocations(ArrayList<Location> locations)
	{
		Locations = locations;
	}

	public String getTitle()
	{
		return Title;
	}

	public void setTitle(String title)
	{
		Title = title;
	}

	public String getAffiliateLink()
	{
		return AffiliateLink;
	}

	public void setAffiliateLink(String affiliateLink)
	{
		AffiliateLink = affiliateLink;
	}

	public Float getPrice()
	{
		return Price;
	}

	public void setPrice(Float price)
	{
		Price = price;
	}

	/**
	 * Returns "R" followed by the price rounded to a whole number with spaces between thousands;
	 * null and zero both give "R0", so the result is never null.
	 */
	public String getFormattedPrice() {
		String formattedPrice;
		if(getPrice() != null) {
			if (getPrice() == 0) {
				formattedPrice = "R0";
			} else {
				// Math.round on a float yields an int and drops the cents: 1234567.6 becomes
				// 1234568 and 99.5 becomes 100. Prices beyond the int range clamp to
				// Integer.MAX_VALUE or Integer.MIN_VALUE.
				int rounded = Math.round(getPrice());
				// Locale.US fixes the digits and the comma grouping that is replaced next,
				// whatever the device locale is.
				DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
				// getDecimalFormatSymbols hands back a copy, so changing the separator has no
				// effect until the copy is set back on the formatter two lines down.
				final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
				symbols.setGroupingSeparator(' ');
				formatter.setDecimalFormatSymbols(symbols);
				// With the space separator, 1234568 formats as "1 234 568", giving "R1 234 568".
				formattedPrice = "R" + formatter.format(rounded);
			}
		} else {
			formattedPrice = "R0";
		}

		return formattedPrice;
	}
}
