/*
 * Holds an id, a name, the object a row stands for and whether the row is ticked. Type is a plain
 * Object, so a reader must check with instanceof which kind it holds before casting. Every field
 * has a setter, so a row can be updated in place, for example with setSelected when its tick
 * changes.
 */
package lordeRio.models;

/**
 * Row of the refine search category lists. Type holds the Category or MakeModelCategory the row
 * stands for.
 */
public class RefineSearchDialogItem
{
	private String Id;

	private String Name;

	private Object Type;

	private boolean Selected;

	public RefineSearchDialogItem(String id, String name, Object type, boolean selected)
	{
		Id = id;
		Name = name;
		Type = type;
		Selected = selected;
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

	public Object getType()
	{
		return Type;
	}

	public void setType(Object type)
	{
		Type = type;
	}

	public boolean isSelected()
	{
		return Selected;
	}

	public void setSelected(boolean selected)
	{
		Selected = selected;
	}
}
