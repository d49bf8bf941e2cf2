/*
 * Two modes, EDIT and NEW. Every Java enum is already Serializable, so the interface adds nothing.
 */
package lordeRio.models.enums;

import java.io.Serializable;

public enum AdvertModeEnum implements Serializable {
    EDIT,NEW

}
