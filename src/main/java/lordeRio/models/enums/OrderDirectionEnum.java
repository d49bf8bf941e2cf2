/*
 * Two sort directions with int codes read via getValue: ASCENDING is 0 and DESCENDING is 1.
 */
package lordeRio.models.enums;

public enum OrderDirectionEnum {
    ASCENDING (0),
    DESCENDING (1);

    private final int value;
    private OrderDirectionEnum(int val) {

        value = val;
    }
    public int getValue() {

        return value;
    }
}
