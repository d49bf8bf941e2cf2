// Stand-in for the classifieds API, the app update service and the image host (test support):
// the in-memory state they share. Reference data (regions, cities, suburbs, categories, make/model
// rows, makes), users, adverts, leads, alerts and the latest app version are loaded from seed.json at
// start; everything the app changes afterwards (tokens, new users and adverts, states, leads,
// alerts, reports, password resets, images) lives here until the process ends.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Store {

    /** A registered user: the profile served as the app's User JSON, plus what is never served. */
    static final class UserRec {
        JsonObject profile;        // JSON names of models/User.java
        String password;
        JsonObject preferences;    // JSON names of models/Preferences.java

        String id() {
            return str(profile, "id");
        }

        String email() {
            return str(profile, "email");
        }
    }

    static final class Token {
        final String value;
        final String userId;
        final long expiresAtMillis;

        Token(String value, String userId, long expiresAtMillis) {
            this.value = value;
            this.userId = userId;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    // Reference data, read only after load.
    JsonArray regions = new JsonArray();
    JsonArray cities = new JsonArray();
    JsonArray suburbs = new JsonArray();
    JsonArray categories = new JsonArray();
    JsonArray makeModels = new JsonArray();
    JsonArray makes = new JsonArray();
    JsonObject appVersion = new JsonObject();

    // Mutable state; every access holds the Store's monitor.
    final Map<String, UserRec> users = new LinkedHashMap<>();
    final Map<String, JsonObject> adverts = new LinkedHashMap<>();
    final List<JsonObject> leads = new ArrayList<>();
    final List<JsonObject> alerts = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> passwordResets = new ArrayList<>();
    final List<JsonObject> impressions = new ArrayList<>();
    final List<JsonObject> repeats = new ArrayList<>();
    final Map<String, String> shortLinks = new LinkedHashMap<>();   // code -> advert id
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();      // "owner/file" -> bytes

    long nextUserId = 1;
    long nextAdvertId = 1;
    long nextLeadId = 1;
    long nextAlertId = 1;

    final long tokenTtlSeconds = Long.getLong("stub.tokenTtl", 3600L);
    private final SecureRandom random = new SecureRandom();

    static Store load(Path seedFile) throws IOException {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        Store s = new Store();
        s.regions = arr(seed, "regions");
        s.cities = arr(seed, "cities");
        s.suburbs = arr(seed, "suburbs");
        s.categories = arr(seed, "categories");
        s.makeModels = arr(seed, "makeModels");
        s.makes = arr(seed, "makes");
        if (seed.has("appVersion")) s.appVersion = seed.getAsJsonObject("appVersion");

        for (JsonElement e : arr(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            UserRec rec = new UserRec();
            rec.password = str(u, "password");
            rec.preferences = u.has("preferences") ? u.getAsJsonObject("preferences") : defaultPreferences();
            rec.profile = u.getAsJsonObject("profile");
            s.users.put(rec.id(), rec);
            s.nextUserId = Math.max(s.nextUserId, num(rec.id()) + 1);
        }
        for (JsonElement e : arr(seed, "adverts")) {
            JsonObject a = e.getAsJsonObject();
            s.completeAdvert(a);
            s.adverts.put(str(a, "id"), a);
            s.nextAdvertId = Math.max(s.nextAdvertId, num(str(a, "id")) + 1);
        }
        for (JsonElement e : arr(seed, "leads")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject ad = s.adverts.get(str(l, "advertId"));
            if (ad != null) {
                l.add("advert", advertSummary(ad));
                if (!l.has("userId")) l.addProperty("userId", str(ad, "userId"));
                l.addProperty("advertUrl", "http://www.classifieds.example/advert/" + str(ad, "id"));
            }
            s.leads.add(l);
            s.nextLeadId = Math.max(s.nextLeadId, num(str(l, "id")) + 1);
        }
        for (JsonElement e : arr(seed, "alerts")) {
            JsonObject a = e.getAsJsonObject();
            s.alerts.add(a);
            s.nextAlertId = Math.max(s.nextAlertId, num(str(a, "id")) + 1);
        }
        return s;
    }

    // ---------------------------------------------------------------- users and tokens

    synchronized UserRec userById(String id) {
        return id == null ? null : users.get(id);
    }

    synchronized UserRec userByEmail(String email) {
        if (email == null) return null;
        for (UserRec u : users.values()) {
            if (email.trim().equalsIgnoreCase(u.email())) return u;
        }
        return null;
    }

    /** The user a login name means: an e-mail address or a user id. */
    synchronized UserRec userByLogin(String login) {
        UserRec u = userById(login == null ? null : login.trim());
        return u != null ? u : userByEmail(login);
    }

    synchronized Token issueToken(UserRec user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        Token t = new Token(sb.toString(), user.id(), System.currentTimeMillis() + tokenTtlSeconds * 1000L);
        tokens.put(t.value, t);
        return t;
    }

    /** The user behind an "Authorization: Bearer ..." value, or null when missing, unknown or expired. */
    synchronized UserRec userForAuthorization(String authorization) {
        if (authorization == null) return null;
        String a = authorization.trim();
        if (!a.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        Token t = tokens.get(a.substring(7).trim());
        if (t == null || t.expiresAtMillis < System.currentTimeMillis()) return null;
        return users.get(t.userId);
    }

    UserRec requireUser(Http.Req r) {
        UserRec u = userForAuthorization(r.header("Authorization"));
        if (u == null) throw new Http.Fail(401, "Authorization has been denied for this request.");
        return u;
    }

    static JsonObject defaultPreferences() {
        JsonObject p = new JsonObject();
        p.addProperty("RECEIVE_MESSAGE_VIA_EMAIL", 1);
        p.addProperty("AUTO_POPULATE_FIELDS", 1);
        p.addProperty("CanDisplayViewCounter", 1);
        p.addProperty("LOCK_DETAILS", 0);
        return p;
    }

    // ---------------------------------------------------------------- reference data lookups

    JsonObject category(String id) {
        if (id == null) return null;
        for (JsonElement e : categories) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        for (JsonElement e : makeModels) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    /** The id itself and all its ancestors in the category and make/model trees. */
    List<String> categoryChain(String id) {
        List<String> chain = new ArrayList<>();
        String cur = id;
        while (cur != null && !cur.isEmpty() && !chain.contains(cur)) {
            chain.add(cur);
            JsonObject c = category(cur);
            cur = c == null ? null : str(c, "parentId");
        }
        return chain;
    }

    static JsonObject byId(JsonArray list, String id) {
        if (id == null) return null;
        for (JsonElement e : list) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- adverts

    static final String[] STATES = {"Active", "Inactive", "Pending", "Archived", "Deleted"};

    static String stateId(String state) {
        for (int i = 0; i < STATES.length; i++) if (STATES[i].equalsIgnoreCase(state)) return String.valueOf(i + 1);
        return "0";
    }

    static String canonicalState(String state) {
        for (String s : STATES) if (s.equalsIgnoreCase(state)) return s;
        return null;
    }

    /**
     * Fills what the server owns or derives: names for category / location ids, make and model for
     * vehicles, display ids, dates, state id, promotion list, normalised availability date.
     */
    void completeAdvert(JsonObject a) {
        String id = str(a, "id");
        if (!a.has("displayAdvertId") && id != null) a.addProperty("displayAdvertId", num(id));
        if (!a.has("adDisplayId") && id != null) a.addProperty("adDisplayId", "CL" + id);
        if (!a.has("idLegacy") && id != null) a.addProperty("idLegacy", num(id));
        if (!a.has("adView")) a.addProperty("adView", 0);
        if (!a.has("adPromotions")) a.add("adPromotions", new JsonArray());
        String state = canonicalState(str(a, "state"));
        a.addProperty("state", state == null ? "Active" : state);
        a.addProperty("stateId", stateId(str(a, "state")));
        String now = now();
        if (str(a, "dateCreated") == null) a.addProperty("dateCreated", now);
        if (str(a, "dateUpdated") == null) a.addProperty("dateUpdated", str(a, "dateCreated"));

        fillName(a, "categoryId", "category");
        fillName(a, "subCategoryId", "subCategory");
        fillName(a, "subSubCategoryId", "subSubCategory");
        fillName(a, "modelVariantId", "modelVariant");
        if ("Motoring".equalsIgnoreCase(str(a, "section"))) {
            if (str(a, "makeId") == null && str(a, "subCategoryId") != null) a.addProperty("makeId", str(a, "subCategoryId"));
            if (str(a, "modelId") == null && str(a, "subSubCategoryId") != null) a.addProperty("modelId", str(a, "subSubCategoryId"));
        }
        fillName(a, "makeId", "make");
        fillName(a, "modelId", "model");
        if (str(a, "makeId") != null && str(a, "make") == null) {
            JsonObject m = byId(makes, str(a, "makeId"));
            if (m != null) a.addProperty("make", str(m, "name"));
        }

        if (a.has("locations") && a.get("locations").isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray("locations")) {
                if (!e.isJsonObject()) continue;
                JsonObject loc = e.getAsJsonObject();
                fillPlace(loc, "regionId", "region", regions);
                fillPlace(loc, "cityId", "city", cities);
                fillPlace(loc, "suburbId", "suburb", suburbs);
                // A city implies its region, a suburb its city.
                if (str(loc, "cityId") == null && str(loc, "suburbId") != null) {
                    JsonObject sub = byId(suburbs, str(loc, "suburbId"));
                    if (sub != null) loc.addProperty("cityId", str(sub, "cityId"));
                    fillPlace(loc, "cityId", "city", cities);
                }
                if (str(loc, "regionId") == null && str(loc, "cityId") != null) {
                    JsonObject city = byId(cities, str(loc, "cityId"));
                    if (city != null) loc.addProperty("regionId", str(city, "regionId"));
                    fillPlace(loc, "regionId", "region", regions);
                }
            }
        } else {
            a.add("locations", new JsonArray());
        }

        // Vehicle forms send no title: it is made from year, make, model and variant.
        if (blank(str(a, "title"))) {
            StringBuilder t = new StringBuilder();
            String variant = str(a, "modelVariant");
            for (String part : new String[]{str(a, "year"), str(a, "make"), blank(variant) ? str(a, "model") : variant}) {
                if (!blank(part)) t.append(t.length() > 0 ? " " : "").append(part.trim());
            }
            if (t.length() == 0 && !blank(str(a, "subCategory"))) t.append(str(a, "subCategory"));
            if (t.length() > 0) a.addProperty("title", t.toString());
        }

        String from = str(a, "availableFrom");
        if (from != null && !from.contains("T")) {
            for (String pattern : new String[]{"d MMMM yyyy", "yyyy-MM-dd", "dd/MM/yyyy"}) {
                try {
                    SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    in.setLenient(false);
                    Date d = in.parse(from);
                    a.addProperty("availableFrom", new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.ENGLISH).format(d));
                    break;
                } catch (java.text.ParseException ignored) {
                    // try the next pattern
                }
            }
        }
    }

    private void fillName(JsonObject a, String idKey, String nameKey) {
        String cid = str(a, idKey);
        if (cid == null || cid.isEmpty()) return;
        String name = str(a, nameKey);
        if (name != null && !name.isEmpty()) return;
        JsonObject c = category(cid);
        if (c != null) a.addProperty(nameKey, str(c, "name"));
    }

    private static void fillPlace(JsonObject loc, String idKey, String nameKey, JsonArray list) {
        String pid = str(loc, idKey);
        if (pid == null || pid.isEmpty()) return;
        String name = str(loc, nameKey);
        if (name != null && !name.isEmpty()) return;
        JsonObject p = byId(list, pid);
        if (p != null) loc.addProperty(nameKey, str(p, "name"));
    }

    /** A copy of an advert without nested lists that would recurse (used inside leads). */
    static JsonObject advertSummary(JsonObject ad) {
        JsonObject copy = ad.deepCopy();
        copy.remove("similarAds");
        copy.remove("source");
        return copy;
    }

    /** The advert as served: a copy without server-only keys. */
    static JsonObject publicAdvert(JsonObject ad) {
        JsonObject copy = ad.deepCopy();
        copy.remove("source");
        return copy;
    }

    // ---------------------------------------------------------------- helpers

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date());
    }

    String randomCode(int len) {
        String alphabet = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** A member as text (numbers and booleans too); null when absent or JSON null. */
    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive()) return e.getAsString();
        return e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    static long num(String s) {
        if (s == null) return 0;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Double dbl(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null || s.isEmpty()) return null;
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
