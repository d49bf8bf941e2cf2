/*
 * Names three item conditions as constants, and CONDITIONS lists them in the order Used, New,
 * Demo.
 */
package lordeRio.models;

public class Condition
{
    public static final String NEW = "New";
    public static final String USED = "Used";
    public static final String DEMO = "Demo";
    public static String[] CONDITIONS = {USED, NEW, DEMO};
}
