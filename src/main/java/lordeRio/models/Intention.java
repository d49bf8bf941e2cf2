/*
 * Defines intention names as constants and, per instance, holds an id, a name and whether the
 * intention goes with a price. INTENTIONS lists the seven names in a fixed order that starts with
 * For Sale and ends with On Auction.
 */
package lordeRio.models;

public class Intention
{
    public static final String FOR_RENT = "For Rent";
    public static final String ON_AUCTION = "On Auction";
    public static final String CONTACT_ME = "Contact Me";
    public static final String GIVE_AWAY = "Give Away";
    public static final String FOR_SALE = "For Sale";
    public static final String TO_SWOP = "To Swop";
    public static final String WANTED = "Wanted";
    public static String[] INTENTIONS = {FOR_SALE, GIVE_AWAY, CONTACT_ME, TO_SWOP, FOR_RENT, WANTED, ON_AUCTION};

    private int intentionID;
	private String name;
	private boolean isUsedWithPrice;

	/**
	 * Routes every argument through its setter, so any logic later added to a setter also applies
	 * at construction.
	 */
	public Intention(int intentionID, String name, boolean isUsedWithPrice)
	{
		setIntentionID(intentionID);
		setName(name);
		setUsedWithPrice(isUsedWithPrice);
	}

	public int getIntentionID()
	{
		return intentionID;
	}

	public void setIntentionID(int intentionID)
	{
		this.intentionID = intentionID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isUsedWithPrice()
	{
		return isUsedWithPrice;
	}

	public void setUsedWithPrice(boolean usedWithPrice)
	{
		this.isUsedWithPrice = usedWithPrice;
	}
}
