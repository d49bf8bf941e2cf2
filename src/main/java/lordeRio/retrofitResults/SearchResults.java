/*
 * Gson target for one search page: the adverts under "ads", the count under "total" and the
 * promoted adverts under "promotedAds". Total counts every match, so it can exceed the size of
 * Ads. A missing total reads as 0, and missing lists or objects stay null.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

import lordeRio.models.Advert;
import lordeRio.models.PromotedAds;

import java.util.ArrayList;

/**
 * Response of the advert search: one page of adverts, the total number found and the promoted
 * (top and gallery) adverts.
 */
public class SearchResults
{
	@SerializedName ("ads")
	private ArrayList<Advert> Ads;

	@SerializedName ("total")
	private int Total;

	@SerializedName ("promotedAds")
	private PromotedAds PromotedAds;

	public ArrayList<Advert> getAds()
	{
		return Ads;
	}

	public void setAds(ArrayList<Advert> ads)
	{
		Ads = ads;
	}

	public int getTotal()
	{
		return Total;
	}

	public void setTotal(int total)
	{
		Total = total;
	}

	public PromotedAds getPromotedAds()
	{
		return PromotedAds;
	}

	public void setPromotedAds(PromotedAds promotedAds)
	{
		PromotedAds = promotedAds;
	}
}
