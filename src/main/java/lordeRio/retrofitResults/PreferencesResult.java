/*
 * Gson target that maps the JSON "preferences" object onto the singular preference field, which is
 * read and replaced through its getter and setter; it is null if absent.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

import lordeRio.models.Preferences;

public class PreferencesResult extends BasicResult {

    @SerializedName("preferences")
    private Preferences preference;

    public Preferences getPreference() {
        return preference;
    }

    public void setPreference(Preferences preference) {
        this.preference = preference;
    }

}
