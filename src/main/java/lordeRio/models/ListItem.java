/*
 * Holds an int value, a display text and a displayField flag. toString returns the text, so any
 * widget that renders items through toString shows the label; a null text makes toString return
 * null.
 */
package lordeRio.models;

public class ListItem
{
	public ListItem(int value, String text, boolean displayField)
	{
		setValue(value);
		setText(text);
		setDisplayField(displayField);
	}

	public ListItem(int value, String text, boolean displayField, int level)
	{
		setValue(value);
		setText(text);
		setDisplayField(displayField);
	}

	private int value;
	private String text;
	private boolean displayField;

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public boolean isDisplayField()
	{
		return displayField;
	}

	public void setDisplayField(boolean displayField)
	{
		this.displayField = displayField;
	}

	@Override
	public String toString()
	{
		return getText();
	}

}
