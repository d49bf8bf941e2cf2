/*
 * A plain class of five int constants numbered 0 to 4, not a Java enum, so any int can be passed
 * where these are expected.
 */
package lordeRio.models.enums;

public class PriceDescriptionEnum {

    public static final int NON = 0;
    public static final int NEG = 1;
    public static final int PM = 2;
    public static final int EACH = 3;
    public static final int NON_NEG = 4;

}
