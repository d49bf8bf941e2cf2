/*
 * Wraps a list of adverts with a total count, which Gson reads from the adverts and total keys.
 * Total is read separately from the list and stays 0 when its key is missing.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LeadMatch implements Serializable
{
	@SerializedName ("adverts")
	private ArrayList<Advert> Adverts;

	@SerializedName ("total")
	private int Total;

	public ArrayList<Advert> getAdverts()
	{
		return Adverts;
	}

	public void setAdverts(ArrayList<Advert> adverts)
	{
		Adverts = adverts;
	}

	public int getTotal()
	{
		return Total;
	}

	public void setTotal(int total)
	{
		Total = total;
	}
}
