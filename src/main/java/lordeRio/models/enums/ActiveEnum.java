/*
 * Three filter states, each carrying a fixed int code read through getValue: ACTIVE is 0, INACTIVE
 * is 1, ALL is 2.
 */
package lordeRio.models.enums;

public enum ActiveEnum {
    ACTIVE (0),
    INACTIVE (1),
    ALL (2);

    private final int value;
    private ActiveEnum(int val) {

        value = val;
    }
    public int getValue() {

        return value;
    }
}
