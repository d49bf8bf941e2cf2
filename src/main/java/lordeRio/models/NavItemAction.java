/*
 * BaseScreen.navItemAction switches on Function; for "navGoToActivity", Args[0] is the full class
 * name of the screen to open.
 */
package lordeRio.models;

/**
 * What a navigation drawer item does: the name of a function and its arguments.
 */
public class NavItemAction
{
	private String Function;

	private String[] Args;

	public String getFunction()
	{
		return Function;
	}

	public void setFunction(String function)
	{
		Function = function;
	}

	public String[] getArgs()
	{
		return Args;
	}

	public void setArgs(String[] args)
	{
		Args = args;
	}
}
