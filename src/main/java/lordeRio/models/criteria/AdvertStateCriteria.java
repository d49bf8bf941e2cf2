/*
 * Gson request body holding one int under the JSON key IsActive, which starts at zero until a
 * caller sets it.
 */
package lordeRio.models.criteria;

import com.google.gson.annotations.SerializedName;

public class AdvertStateCriteria {
    @SerializedName("IsActive")
    private int isActive;

    public AdvertStateCriteria() {

        setIsActive(0);
    }

    public int getIsActive() {

        return isActive;
    }

    public void setIsActive(int isActive) {

        this.isActive = isActive;
    }
}
