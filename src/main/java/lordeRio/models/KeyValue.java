/*
 * Plain holder of two texts; both stay exactly as given, null included, and toString hands back
 * the name unchanged.
 */
package lordeRio.models;

/**
 * Spinner item: an id and the name shown for it. toString returns the name, so an
 * ArrayAdapter<KeyValue> displays the name.
 */
public class KeyValue
{
	private String Id;

	private String Name;

	public KeyValue(String id, String name)
	{
		Id = id;
		Name = name;
	}

	@Override
	public String toString()
	{
		return Name;
	}

	public String getId()
	{
		return Id;
	}

	public void setId(String id)
	{
		Id = id;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}
}
