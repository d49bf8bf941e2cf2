/*
 * Holds one dropdown row: its value, label, display flag, level in the tree, child count and open
 * state. The constructor sets only the first four; Children starts at 0 and Expanded at false, so
 * a row shows no arrow until setChildren gives it a count. For example, a city with three suburbs
 * is built with level 1 and then given setChildren(3).
 */
package lordeRio.models;

/**
 * Row of the hierarchical region dropdown: level 0 region, 1 city, 2 suburb. Children is the
 * number of child rows (more than 0 shows the expand arrow).
 */
public class RegionListItem
{
	private String Value;

	private String Text;

	private boolean DisplayField;

	private int Level;

	private int Children;

	private boolean Expanded;

	public RegionListItem(String value, String text, boolean displayField, int level)
	{
		Value = value;
		Text = text;
		DisplayField = displayField;
		Level = level;
	}

	/**
	 * Returns the text, so anything that renders items through toString shows the label.
	 */
	@Override
	public String toString()
	{
		return Text;
	}

	public String getValue()
	{
		return Value;
	}

	public void setValue(String value)
	{
		Value = value;
	}

	public String getText()
	{
		return Text;
	}

	public void setText(String text)
	{
		Text = text;
	}

	public boolean isDisplayField()
	{
		return DisplayField;
	}

	public void setDisplayField(boolean displayField)
	{
		DisplayField = displayField;
	}

	public int getLevel()
	{
		return Level;
	}

	public void setLevel(int level)
	{
		Level = level;
	}

	public int getChildren()
	{
		return Children;
	}

	public void setChildren(int children)
	{
		Children = children;
	}

	public boolean isExpanded()
	{
		return Expanded;
	}

	public void setExpanded(boolean expanded)
	{
		Expanded = expanded;
	}
}
