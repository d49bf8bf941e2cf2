/*
 * Three sort keys, each holding the string that getValue returns. PRICE and PHOTO hold their
 * capitalised names.
 */
package lordeRio.models.enums;

public enum OrderByEnum {
    PRICE ("Price"),
    DATE ("") ,
    PHOTO ("Photo");

    private final String value;
    private OrderByEnum(String val) {

        value = val;
    }
    public String getValue() {

        return value;
    }
}
