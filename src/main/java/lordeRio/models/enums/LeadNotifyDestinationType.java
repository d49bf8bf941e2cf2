/*
 * Four constants, EMAIL, SMS, Android and IPhone, with no attached values. Their order sets
 * ordinal() from 0 to 3.
 */
package lordeRio.models.enums;

import java.io.Serializable;

public enum LeadNotifyDestinationType implements Serializable {
    EMAIL,
    SMS,
    Android,
    IPhone
}
