/*
 * Plain holder: Title and Icon describe the row, and BaseScreen's drawer click listener takes
 * getAction() of the tapped item and runs it.
 */
package lordeRio.models;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: title, icon and the action run when it is tapped.
 */
public class NavMenuItem
{
	private String Title;

	private Drawable Icon;

	private NavItemAction Action;

	public String getTitle()
	{
		return Title;
	}

	public void setTitle(String title)
	{
		Title = title;
	}

	public Drawable getIcon()
	{
		return Icon;
	}

	public void setIcon(Drawable icon)
	{
		Icon = icon;
	}

	public NavItemAction getAction()
	{
		return Action;
	}

	public void setAction(NavItemAction action)
	{
		Action = action;
	}
}
