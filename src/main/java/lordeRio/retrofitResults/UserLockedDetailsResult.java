/*
 * Gson target with a flag read from "locked" and a list of user ids read from "userIds"; both are
 * handed out as stored.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Getters and setters only copy values; nothing ties the flag to the list.
 */
public class UserLockedDetailsResult {

    /**
     * Primitive, so a missing "locked" key reads as false, not null.
     */
    @SerializedName("locked")
    private boolean Locked;
    /**
     * Null, not empty, when "userIds" is absent.
     */
    @SerializedName("userIds")
    private ArrayList<String> UserIds;

    public boolean isLocked() {
        return Locked;
    }

    public void setLocked(boolean locked) {
        Locked = locked;
    }

    public ArrayList<String> getUserIds() {
        return UserIds;
    }

    public void setUserIds(ArrayList<String> userIds) {
        UserIds = userIds;
    }


}
