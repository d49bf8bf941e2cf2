/*
 * Holds four update-related values: two flags, a version name and a build number. Each field is a
 * boxed type that starts as null, so null means the value was never set, which is different from
 * false or 0. Callers must check for null before unboxing.
 */
package lordeRio.models;

import java.io.Serializable;

public class Version implements Serializable {

    private Boolean shouldUpdate = null;
    private Boolean forceUpdate = null;
    private String toVersionName = null;
    private Integer toBuildNumber = null;

    public Version() {
    }

    /**
     * Each argument is stored as given, nulls included.
     */
    public Version(
            Boolean shouldUpdate,
            Boolean forceUpdate,
            String toVersionName,
            Integer toBuildNumber)
    {
        this.shouldUpdate = shouldUpdate;
        this.forceUpdate = forceUpdate;
        this.toVersionName = toVersionName;
        this.toBuildNumber = toBuildNumber;
    }

    public Boolean getShouldUpdate() {
        return shouldUpdate;
    }

    public void setShouldUpdate(Boolean shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(Boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getToVersionName() {
        return toVersionName;
    }

    public void setToVersionName(String toVersionName) {
        this.toVersionName = toVersionName;
    }

    public Integer getToBuildNumber() {
        return toBuildNumber;
    }

    public void setToBuildNumber(Integer toBuildNumber) {
        this.toBuildNumber = toBuildNumber;
    }
}
