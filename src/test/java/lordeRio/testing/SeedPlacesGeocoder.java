/*
 * Robolectric shadow that answers Geocoder name lookups from a table read once from the seed file.
 * The static block fills PLACES when the class loads. getFromLocationName then records every query
 * in ASKED and answers from PLACES using the part before the first comma. place lets tests compare
 * against the coordinates the seed gives.
 */
package lordeRio.testing;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for tests (Robolectric's own shadow does not answer the blocking name
 * lookup BaseScreen makes on this SDK): it finds the seed's regions, cities and suburbs by the
 * first part of the name asked for, e.g. "Sandton,Johannesburg,Gauteng,South Africa", and keeps
 * each name asked. Use with @Config(shadows = SeedPlacesGeocoder.class).
 */
@Implements(Geocoder.class)
public class SeedPlacesGeocoder {

    /**
     * Static and only ever appended to by this class, so queries build up across calls in the
     * order they were asked.
     */
    public static final List<String> ASKED = new ArrayList<>();
    /**
     * All three tables share one map, filled in the order regions, cities, suburbs, so a later row
     * with the same name overwrites an earlier one.
     */
    private static final Map<String, double[]> PLACES = new HashMap<>();

    static {
        // The path is relative to the working directory of the test JVM.
        try (Reader seed = new FileReader("stubs/server/seed.json")) {
            JsonObject data = new JsonParser().parse(seed).getAsJsonObject();
            for (String table : new String[] { "regions", "cities", "suburbs" }) {
                for (JsonElement place : data.getAsJsonArray(table)) {
                    JsonObject row = place.getAsJsonObject();
                    PLACES.put(row.get("name").getAsString(), new double[] {
                            row.get("latitude").getAsDouble(), row.get("longitude").getAsDouble() });
                }
            }
        } catch (IOException e) {
            // Wrapping the IOException makes class initialization fail, so any test using this
            // shadow errors out.
            throw new IllegalStateException(e);
        }
    }

    /** Where the seed puts a place, {latitude, longitude}. */
    public static double[] place(String name) {
        // Returns null for an unknown name. It returns the stored array itself, so changing it
        // changes later lookups.
        return PLACES.get(name);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // The query is recorded before the lookup, so misses are kept too.
        ASKED.add(locationName);
        List<Address> found = new ArrayList<>();
        // "Sandton,Johannesburg,Gauteng,South Africa" looks up "Sandton", and a name without a
        // comma is used whole. At most one address is returned.
        double[] place = PLACES.get(locationName.split(",")[0]);
        if (place != null) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            found.add(address);
        }
        return found;
    }
}
