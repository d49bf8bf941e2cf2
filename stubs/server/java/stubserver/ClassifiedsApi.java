// Stand-in for the classifieds REST API api.classifieds.example (test support): every path the
// app's Retrofit interfaces (lordeRio.retrofitInterfaces) call on the API host, answering with the
// JSON names of the app's models. Reference data comes from seed.json; users, tokens, adverts,
// leads, alerts, reports and password resets are real in-memory state (see Store).
// A literal {api_key} segment (sent as %7Bapi_key%7D, since no @Path binds it) is accepted as any value.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ClassifiedsApi {

    private static final String KEY = "[^/]*";   // the unbound {api_key} segment, any value

    private final Store store;
    private final ImageHost images;
    private final AdvertSearch search;

    ClassifiedsApi(Store store, ImageHost images) {
        this.store = store;
        this.images = images;
        this.search = new AdvertSearch(store);
    }

    void register(Http.Router r) {
        // users and login
        r.add("POST", "^/connect/token$", this::token);
        r.add("GET", "^/service/user/checkcontactdetailslocked$", this::lockedDetails);
        r.add("GET", "^/services/api/0\\.2/query/User/EmailAddress/(?<email>[^/]*)/(?<limit>\\d+)/(?<offset>\\d+)/" + KEY + "$", this::idByEmail);
        r.add("GET", "^/service/user/profile$", this::profile);
        r.add("GET", "^/service/user/PublicProfile/(?<id>[^/]+)$", this::publicProfile);
        r.add("POST", "^/services/api/0\\.2/users/" + KEY + "$", this::addUser);
        r.add("PUT", "^/services/api/0\\.2/users/(?<id>[^/]+)/" + KEY + "$", this::updateUser);
        r.add("PUT", "^/services/api/0\\.2/trader/(?<id>[^/]+)/" + KEY + "$", this::updateTrader);
        r.add("GET", "^/services/api/0\\.2/reset_password/(?<email>[^/]*)/" + KEY + "$", this::resetPassword);
        r.add("GET", "^/services/api/0\\.2/preferences/(?<id>[^/]+)/" + KEY + "$", this::getPreferences);
        r.add("PUT", "^/services/api/0\\.2/preferences/(?<id>[^/]+)/" + KEY + "$", this::putPreferences);
        r.add("POST", "^/services/api/1\\.0/users/(?<id>[^/]+)/profilepicture$", q -> userPicture(q, "profilePicture"));
        r.add("POST", "^/services/api/0\\.2/trader_logo/(?<id>[^/]+)/" + KEY + "$", q -> userPicture(q, "logo"));
        r.add("POST", "^/services/api/0\\.2/trader_intro_image/(?<id>[^/]+)/" + KEY + "$", q -> userPicture(q, "introImage"));

        // reference data
        r.add("GET", "^/service/classification/region/?$", q -> q.json(200, store.regions));
        r.add("GET", "^/service/classification/city/?$", q -> q.json(200, store.cities));
        r.add("GET", "^/service/classification/suburb/?$", q -> q.json(200, store.suburbs));
        r.add("GET", "^/service/classification/category/?$", q -> q.json(200, store.categories));
        r.add("GET", "^/service/classification/category/parent/(?<id>[^/]+)$", this::childCategories);
        r.add("GET", "^/service/classification/make/?$", this::makes);
        r.add("GET", "^/services/api/1\\.0/regions/method/reverse-geocoding/?$", this::reverseGeocode);

        // adverts
        r.add("GET", "^/service/advert/search/?$", search::handle);
        r.add("GET", "^/service/advert/genericad/(?<id>[^/]+)$", this::loadAdvert);
        r.add("GET", "^/service/advert/shorten/(?<id>[^/]+)$", this::shorten);
        r.add("GET", "^/s/(?<code>[^/]+)$", this::followShortLink);
        r.add("GET", "^/service/(?<section>[^/]*)advert/analytics/adimpression/(?<promotion>[^/]+)/(?<id>[^/]+)$", this::impression);
        r.add("PUT", "^/services/api/0\\.2/adverts/(?<id>[^/]+)/" + KEY + "$", this::setAdvertState);
        r.add("PUT", "^/service/generaladvert/report/(?<id>[^/]+)$", this::report);
        r.add("PUT", "^/service/generaladvert/(?<action>activate|deactivate|archive)/(?<id>[^/]+)$", this::changeState);
        r.add("PUT", "^/service/generaladvert/(?<id>[^/]+)$", this::putAdvert);
        r.add("POST", "^/service/(?<section>[^/]*)advert$", this::addAdvert);
        r.add("GET", "^/service/Repeat/date$", this::repeatDate);
        r.add("PUT", "^/service/repeat$", this::repeat);

        // leads
        r.add("POST", "^/service/lead/email$", this::leadEmail);
        r.add("GET", "^/service/lead/myleads$", this::myLeads);
        r.add("GET", "^/services/api/0\\.2/my_email_ads/(?<id>[^/]+)/" + KEY + "/(?<page>\\d+)/(?<perPage>\\d+)/(?<order>\\d+)$", this::myEmailLeads);

        // alerts
        r.add("POST", "^/service/notification/Alert$", this::addAlert);
        r.add("GET", "^/services/api/0\\.2/my_alerts/(?<id>[^/]+)/" + KEY + "$", this::myAlerts);
        r.add("DELETE", "^/services/api/0\\.2/my_alerts/(?<id>[^/]+)/" + KEY + "$", this::deleteAlert);

        // what tests read back
        r.add("GET", "^/_stub/state$", this::state);
    }

    // ================================================================ users

    /** POST /connect/token, form grant_type=client_credentials, Basic e-mail-or-id:password. */
    private void token(Http.Req r) throws Exception {
        Map<String, String> form = r.formBody();
        if (!"client_credentials".equals(form.get("grant_type"))) {
            r.json(400, oauthError("unsupported_grant_type"));
            return;
        }
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            r.json(400, oauthError("invalid_client"));
            return;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            r.json(400, oauthError("invalid_client"));
            return;
        }
        int colon = decoded.indexOf(':');
        String login = colon >= 0 ? decoded.substring(0, colon) : decoded;
        String password = colon >= 0 ? decoded.substring(colon + 1) : "";
        JsonObject out;
        synchronized (store) {
            Store.UserRec u = store.userByLogin(login);
            if (u == null || u.password == null || !u.password.equals(password)) {
                r.json(400, oauthError("invalid_grant"));
                return;
            }
            Store.Token t = store.issueToken(u);
            out = new JsonObject();
            out.addProperty("access_token", t.value);
            out.addProperty("expires_in", store.tokenTtlSeconds);
            out.addProperty("token_type", "Bearer");
        }
        r.json(200, out);
    }

    private static JsonObject oauthError(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    /** GET /service/user/checkcontactdetailslocked?email&number -> {locked, userIds}. */
    private void lockedDetails(Http.Req r) throws Exception {
        String email = r.q("email");
        String number = digits(r.q("number"));
        JsonArray ids = new JsonArray();
        synchronized (store) {
            for (Store.UserRec u : store.users.values()) {
                boolean sameEmail = !Store.blank(email) && email.trim().equalsIgnoreCase(u.email());
                boolean sameNumber = !number.isEmpty()
                        && (number.equals(digits(Store.str(u.profile, "cell"))) || number.equals(digits(Store.str(u.profile, "tel"))));
                if ((sameEmail || sameNumber) && Store.num(Store.str(u.preferences, "LOCK_DETAILS")) == 1) ids.add(u.id());
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("locked", ids.size() > 0);
        out.add("userIds", ids);
        r.json(200, out);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** GET .../query/User/EmailAddress/{email}/{limit}/{offset}/{api_key} -> [{id}]. */
    private void idByEmail(Http.Req r) throws Exception {
        JsonArray out = new JsonArray();
        Store.UserRec u = store.userByEmail(r.group("email"));
        if (u != null && Store.num(r.group("offset")) == 0 && Store.num(r.group("limit")) > 0) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id());
            out.add(o);
        }
        r.json(200, out);
    }

    /** GET /service/user/profile with the bearer token -> User. */
    private void profile(Http.Req r) throws Exception {
        Store.UserRec u = store.requireUser(r);
        synchronized (store) {
            r.json(200, u.profile.deepCopy());
        }
    }

    private void publicProfile(Http.Req r) throws Exception {
        JsonObject out = new JsonObject();
        synchronized (store) {
            Store.UserRec u = store.userById(r.group("id"));
            if (u == null) throw new Http.Fail(404, "No such user");
            for (String key : new String[]{"id", "firstName", "lastName", "businessName", "logo", "profilePicture",
                    "description", "website", "Region", "regionId", "city", "cityId", "suburb", "suburbId",
                    "package", "group", "displayUserId", "rate"}) {
                if (u.profile.has(key)) out.add(key, u.profile.get(key).deepCopy());
            }
        }
        r.json(200, out);
    }

    /** POST /services/api/0.2/users/{api_key}, UserCriteria -> StringIdResult. */
    private void addUser(Http.Req r) throws Exception {
        JsonObject c = r.jsonBody();
        String email = Store.str(c, "emailAddress");
        String password = Store.str(c, "password");
        JsonObject out = new JsonObject();
        synchronized (store) {
            String problem = null;
            if (Store.blank(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) problem = "A valid email address is required";
            else if (Store.blank(password)) problem = "A password is required";
            else if (store.userByEmail(email) != null) problem = "A user with this email address already exists";
            if (problem != null) {
                out.addProperty("statusMessage", "error");
                out.addProperty("errorMessage", problem);
                r.json(200, out);
                return;
            }
            boolean trade = Store.bool(c, "trade");
            String id = String.valueOf(store.nextUserId++);
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("email", email.trim());
            p.addProperty("displayUserId", Long.parseLong(id));
            String first = Store.str(c, "firstName");
            if (Store.blank(first) && trade) first = Store.str(c, "contactPerson");
            if (first != null) p.addProperty("firstName", first);
            if (Store.str(c, "surname") != null) p.addProperty("lastName", Store.str(c, "surname"));
            if (Store.str(c, "companyName") != null) p.addProperty("businessName", Store.str(c, "companyName"));
            if (Store.str(c, "mobileNumber") != null) p.addProperty("cell", Store.str(c, "mobileNumber"));
            if (Store.str(c, "landlineNumber") != null) p.addProperty("tel", Store.str(c, "landlineNumber"));
            p.addProperty("package", trade ? "Trade" : "Private");
            p.addProperty("packageId", trade ? "2" : "1");
            p.addProperty("group", trade ? "Trade" : "Private");
            p.addProperty("groupId", trade ? "2" : "1");
            p.addProperty("state", "Active");
            p.addProperty("stateId", "1");
            p.addProperty("receiveMarketing", Store.bool(c, "receiveMarketing"));
            p.addProperty("rate", 0);
            Store.UserRec u = new Store.UserRec();
            u.profile = p;
            u.password = password;
            u.preferences = Store.defaultPreferences();
            store.users.put(id, u);
            out.addProperty("statusMessage", "success");
            out.addProperty("id", id);
        }
        r.json(200, out);
    }

    /** PUT /services/api/0.2/users/{user_id}/{api_key}, UserCriteria -> IdResult. */
    private void updateUser(Http.Req r) throws Exception {
        applyUserUpdate(r, false);
    }

    /** PUT /services/api/0.2/trader/{user_id}/{api_key}, UserCriteria -> IdResult. */
    private void updateTrader(Http.Req r) throws Exception {
        applyUserUpdate(r, true);
    }

    private void applyUserUpdate(Http.Req r, boolean trader) throws Exception {
        JsonObject c = r.jsonBody();
        JsonObject out = new JsonObject();
        synchronized (store) {
            Store.UserRec u = store.userById(r.group("id"));
            if (u == null) throw new Http.Fail(404, "No such user");
            String bodyId = Store.str(c, "id");
            if (!Store.blank(bodyId) && !bodyId.equals(u.id())) throw new Http.Fail(400, "User id in the body does not match the path");
            String email = Store.str(c, "emailAddress");
            if (!Store.blank(email)) {
                Store.UserRec other = store.userByEmail(email);
                if (other != null && other != u) {
                    out.addProperty("statusMessage", "error");
                    out.addProperty("errorMessage", "A user with this email address already exists");
                    out.addProperty("id", Long.parseLong(u.id()));
                    r.json(200, out);
                    return;
                }
                u.profile.addProperty("email", email.trim());
            }
            if (!Store.blank(Store.str(c, "password"))) u.password = Store.str(c, "password");
            copy(c, "firstName", u.profile, "firstName");
            copy(c, "surname", u.profile, "lastName");
            copy(c, "mobileNumber", u.profile, "cell");
            copy(c, "landlineNumber", u.profile, "tel");
            copy(c, "companyName", u.profile, "businessName");
            if (trader) {
                if (Store.blank(Store.str(u.profile, "firstName"))) copy(c, "contactPerson", u.profile, "firstName");
                String pkg = Store.str(u.profile, "package");
                if (pkg == null || pkg.equals("Private")) {
                    u.profile.addProperty("package", "Trade");
                    u.profile.addProperty("group", "Trade");
                }
            }
            out.addProperty("statusMessage", "success");
            out.addProperty("id", Long.parseLong(u.id()));
        }
        r.json(200, out);
    }

    private static void copy(JsonObject from, String fromKey, JsonObject to, String toKey) {
        String v = Store.str(from, fromKey);
        if (!Store.blank(v)) to.addProperty(toKey, v);
    }

    /** GET /services/api/0.2/reset_password/{email}/{api_key} -> BasicResult; recorded. */
    private void resetPassword(Http.Req r) throws Exception {
        JsonObject out = new JsonObject();
        synchronized (store) {
            Store.UserRec u = store.userByEmail(r.group("email"));
            if (u == null) {
                out.addProperty("statusMessage", "error");
                out.addProperty("errorMessage", "No account exists for this email address");
            } else {
                JsonObject rec = new JsonObject();
                rec.addProperty("email", u.email());
                rec.addProperty("userId", u.id());
                rec.addProperty("resetCode", store.randomCode(10));
                rec.addProperty("requestedOn", Store.now());
                store.passwordResets.add(rec);
                out.addProperty("statusMessage", "success");
            }
        }
        r.json(200, out);
    }

    private void getPreferences(Http.Req r) throws Exception {
        JsonObject out = new JsonObject();
        synchronized (store) {
            Store.UserRec u = store.userById(r.group("id"));
            if (u == null) throw new Http.Fail(404, "No such user");
            JsonObject p = u.preferences.deepCopy();
            p.addProperty("userID", u.id());
            out.addProperty("statusMessage", "success");
            out.add("preferences", p);
        }
        r.json(200, out);
    }

    private void putPreferences(Http.Req r) throws Exception {
        JsonObject body = r.jsonBody();
        synchronized (store) {
            Store.UserRec u = store.userById(r.group("id"));
            if (u == null) throw new Http.Fail(404, "No such user");
            for (String key : new String[]{"RECEIVE_MESSAGE_VIA_EMAIL", "AUTO_POPULATE_FIELDS", "CanDisplayViewCounter", "LOCK_DETAILS"}) {
                if (body.has(key) && !body.get(key).isJsonNull()) u.preferences.add(key, body.get(key).deepCopy());
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("statusMessage", "success");
        r.json(200, out);
    }

    /** Multipart picture uploads for a user: stored on the image host, URL kept on the profile. */
    private void userPicture(Http.Req r, String profileKey) throws Exception {
        List<ImageHost.Part> parts = ImageHost.fileParts(r);
        if (parts.isEmpty()) {
            List<ImageHost.Part> all = ImageHost.multipart(r);
            if (!all.isEmpty()) parts = all.subList(0, 1);
        }
        if (parts.isEmpty()) throw new Http.Fail(400, "No file part in the upload");
        String userId = r.group("id");
        if (store.userById(userId) == null) throw new Http.Fail(404, "No such user");
        List<String> urls = images.store("user-" + userId, parts.subList(0, 1));
        synchronized (store) {
            store.userById(userId).profile.addProperty(profileKey, urls.get(0));
        }
        JsonObject out = new JsonObject();
        out.addProperty("statusMessage", "success");
        r.json(200, out);
    }

    // ================================================================ reference data

    /** GET /service/classification/category/parent/{parentId}: children from the category and make/model trees. */
    private void childCategories(Http.Req r) throws Exception {
        String parent = r.group("id");
        JsonArray out = new JsonArray();
        for (JsonArray list : new JsonArray[]{store.categories, store.makeModels}) {
            for (JsonElement e : list) {
                if (parent.equals(Store.str(e.getAsJsonObject(), "parentId"))) out.add(e.deepCopy());
            }
        }
        r.json(200, out);
    }

    /** GET /service/classification/make?categoryId -> [{id, name}] for that category (or all). */
    private void makes(Http.Req r) throws Exception {
        String cat = r.q("categoryId");
        List<String> chain = cat == null ? null : store.categoryChain(cat);
        JsonArray out = new JsonArray();
        for (JsonElement e : store.makes) {
            JsonObject m = e.getAsJsonObject();
            boolean fits = chain == null;
            if (!fits) {
                for (JsonElement c : Store.arr(m, "categoryIds")) if (chain.contains(c.getAsString())) fits = true;
            }
            if (fits) {
                JsonObject o = new JsonObject();
                o.addProperty("id", Store.str(m, "id"));
                o.addProperty("name", Store.str(m, "name"));
                out.add(o);
            }
        }
        r.json(200, out);
    }

    /**
     * GET reverse-geocoding?latitude&longitude -> MapAddressResult: the nearest seeded suburb (or
     * city when no suburb has a position) and the city and region above it.
     */
    private void reverseGeocode(Http.Req r) throws Exception {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(r.q("latitude"));
            lng = Double.parseDouble(r.q("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Http.Fail(400, "latitude and longitude are required");
        }
        JsonObject suburb = nearest(store.suburbs, lat, lng);
        JsonObject city = nearest(store.cities, lat, lng);
        if (suburb != null && city != null && distance(city, lat, lng) < distance(suburb, lat, lng)
                && !Store.str(city, "id").equals(Store.str(suburb, "cityId"))) {
            suburb = null;   // a city centre is closer than any suburb, and that city is another one
        }
        if (suburb != null) city = Store.byId(store.cities, Store.str(suburb, "cityId"));
        JsonObject region = city == null ? nearest(store.regions, lat, lng) : Store.byId(store.regions, Store.str(city, "regionId"));
        JsonObject data = new JsonObject();
        if (region != null) data.add("parentRegion", place(region));
        if (city != null) data.add("childRegion", place(city));
        if (suburb != null) data.add("suburb", place(suburb));
        JsonObject out = new JsonObject();
        out.add("data", data);
        r.json(200, out);
    }

    private static JsonObject place(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("regionId", Store.str(p, "id"));
        o.addProperty("name", Store.str(p, "name"));
        return o;
    }

    private static JsonObject nearest(JsonArray list, double lat, double lng) {
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonElement e : list) {
            JsonObject p = e.getAsJsonObject();
            double d = distance(p, lat, lng);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle distance in km; infinite when the place has no position. */
    private static double distance(JsonObject p, double lat, double lng) {
        Double plat = Store.dbl(p, "latitude");
        Double plng = Store.dbl(p, "longitude");
        if (plat == null || plng == null) return Double.POSITIVE_INFINITY;
        double dLat = Math.toRadians(plat - lat);
        double dLng = Math.toRadians(plng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(plat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ================================================================ adverts

    private JsonObject advertOr404(String id) {
        JsonObject ad = store.adverts.get(id);
        if (ad == null || "Deleted".equals(Store.str(ad, "state"))) throw new Http.Fail(404, "No such advert: " + id);
        return ad;
    }

    /** GET service/advert/genericad/{id} -> Advert, with similar adverts; counts a view. */
    private void loadAdvert(Http.Req r) throws Exception {
        JsonObject out;
        synchronized (store) {
            JsonObject ad = advertOr404(r.group("id"));
            ad.addProperty("adView", Store.num(Store.str(ad, "adView")) + 1);
            out = Store.publicAdvert(ad);
            JsonArray similar = new JsonArray();
            for (JsonObject other : store.adverts.values()) {
                if (other == ad || similar.size() >= 4) continue;
                if (!"Active".equals(Store.str(other, "state"))) continue;
                String cat = Store.str(ad, "categoryId");
                if (cat != null && cat.equals(Store.str(other, "categoryId"))) similar.add(Store.advertSummary(other));
            }
            out.add("similarAds", similar);
        }
        r.json(200, out);
    }

    /** GET /service/advert/shorten/{id} -> TinyUrlResult {result}; the short link redirects here. */
    private void shorten(Http.Req r) throws Exception {
        String code = null;
        synchronized (store) {
            String id = Store.str(advertOr404(r.group("id")), "id");
            for (Map.Entry<String, String> e : store.shortLinks.entrySet()) if (e.getValue().equals(id)) code = e.getKey();
            if (code == null) {
                code = store.randomCode(7);
                store.shortLinks.put(code, id);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("result", "http://api.classifieds.example/s/" + code);
        r.json(200, out);
    }

    private void followShortLink(Http.Req r) throws Exception {
        String id;
        synchronized (store) {
            id = store.shortLinks.get(r.group("code"));
        }
        if (id == null) throw new Http.Fail(404, "No such short link");
        r.redirect("http://www.classifieds.example/advert/" + id);
    }

    /** GET /service/{section}advert/analytics/adimpression/{promotion}/{adId}: counted, 200 with no body. */
    private void impression(Http.Req r) throws Exception {
        synchronized (store) {
            JsonObject ad = advertOr404(r.group("id"));
            String promotion = r.group("promotion");
            for (JsonElement e : Store.arr(ad, "adPromotions")) {
                JsonObject p = e.getAsJsonObject();
                if (promotion.equalsIgnoreCase(Store.str(p, "adPromotionType"))) {
                    p.addProperty("adImpression", Store.num(Store.str(p, "adImpression")) + 1);
                    p.addProperty("adDailyImpression", Store.num(Store.str(p, "adDailyImpression")) + 1);
                }
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("advertId", Store.str(ad, "id"));
            rec.addProperty("section", r.group("section"));
            rec.addProperty("promotion", promotion);
            rec.addProperty("at", Store.now());
            store.impressions.add(rec);
        }
        r.empty(200);
    }

    /** PUT /services/api/0.2/adverts/{id}/{api_key}, {IsActive: 1|0} -> IdResult. */
    private void setAdvertState(Http.Req r) throws Exception {
        JsonObject body = r.jsonBody();
        if (!body.has("IsActive")) throw new Http.Fail(400, "IsActive is required");
        JsonObject out = new JsonObject();
        synchronized (store) {
            JsonObject ad = advertOr404(r.group("id"));
            setState(ad, Store.num(Store.str(body, "IsActive")) == 1 ? "Active" : "Inactive");
            out.addProperty("statusMessage", "success");
            out.addProperty("id", Store.num(Store.str(ad, "id")));
        }
        r.json(200, out);
    }

    /** PUT /service/generaladvert/{activate|deactivate|archive}/{id}, bearer, body State -> BasicResult. */
    private void changeState(Http.Req r) throws Exception {
        Store.UserRec u = store.requireUser(r);
        JsonObject body = r.jsonBody();
        String action = r.group("action").toLowerCase(Locale.ROOT);
        String requested = Store.canonicalState(Store.str(body, "state"));
        String target;
        if (action.equals("activate")) target = "Active";
        else if (action.equals("deactivate")) target = "Inactive";
        else target = "Deleted".equals(requested) ? "Deleted" : "Archived";   // delete is sent on the archive path
        JsonObject out = new JsonObject();
        synchronized (store) {
            JsonObject ad = advertOr404(r.group("id"));
            if (!u.id().equals(Store.str(ad, "userId"))) throw new Http.Fail(403, "Not your advert");
            setState(ad, target);
            out.addProperty("statusMessage", "success");
        }
        r.json(200, out);
    }

    private static void setState(JsonObject ad, String state) {
        ad.addProperty("state", state);
        ad.addProperty("stateId", Store.stateId(state));
        ad.addProperty("dateUpdated", Store.now());
    }

    /** PUT /service/generaladvert/report/{id}, headers jma-reason / jma-message, body {email}: recorded. */
    private void report(Http.Req r) throws Exception {
        JsonObject body = r.jsonBody();
        String reason = r.header("jma-reason");
        String email = Store.str(body, "email");
        if (Store.blank(reason)) throw new Http.Fail(400, "jma-reason header is required");
        if (Store.blank(email)) throw new Http.Fail(400, "email is required");
        synchronized (store) {
            JsonObject ad = advertOr404(r.group("id"));
            JsonObject rec = new JsonObject();
            rec.addProperty("advertId", Store.str(ad, "id"));
            rec.addProperty("reason", reason);
            if (r.header("jma-message") != null) rec.addProperty("message", r.header("jma-message"));
            rec.addProperty("email", email);
            rec.addProperty("reportedOn", Store.now());
            store.reports.add(rec);
        }
        r.empty(200);
    }

    /** POST /service/{section}advert, bearer, Advert -> the stored Advert with its new id. */
    private void addAdvert(Http.Req r) throws Exception {
        Store.UserRec u = store.requireUser(r);
        JsonObject ad = cleanAdvert(r.jsonBody());
        JsonObject out;
        synchronized (store) {
            String id = String.valueOf(store.nextAdvertId);
            ad.addProperty("id", id);
            ad.addProperty("userId", u.id());
            if (Store.blank(Store.str(ad, "section"))) ad.addProperty("section", sectionFromPath(r.group("section")));
            if (Store.blank(Store.str(ad, "email"))) ad.addProperty("email", u.email());
            if (Store.blank(Store.str(ad, "seller"))) ad.addProperty("seller", displayName(u));
            if (!ad.has("adType")) ad.addProperty("adType", isTrader(u) ? "Trade" : "Private");
            ad.remove("state");
            ad.remove("dateCreated");
            ad.remove("dateUpdated");
            ad.remove("adPromotions");
            ad.remove("adView");
            store.completeAdvert(ad);
            if (Store.blank(Store.str(ad, "title"))) throw new Http.Fail(400, "title is required");
            store.nextAdvertId++;
            store.adverts.put(id, ad);
            out = Store.publicAdvert(ad);
        }
        r.json(200, out);
    }

    /** PUT /service/generaladvert/{id}, bearer, Advert -> the updated Advert (owner only). */
    private void putAdvert(Http.Req r) throws Exception {
        Store.UserRec u = store.requireUser(r);
        JsonObject changes = cleanAdvert(r.jsonBody());
        JsonObject out;
        synchronized (store) {
            JsonObject ad = advertOr404(r.group("id"));
            if (!u.id().equals(Store.str(ad, "userId"))) throw new Http.Fail(403, "Not your advert");
            for (String key : new String[]{"id", "userId", "state", "stateId", "dateCreated", "adView", "adPromotions",
                    "displayAdvertId", "adDisplayId", "idLegacy"}) {
                changes.remove(key);
            }
            // Names follow their ids: a changed id drops the old name so it is looked up again.
            for (String[] pair : new String[][]{{"categoryId", "category"}, {"subCategoryId", "subCategory"},
                    {"subSubCategoryId", "subSubCategory"}, {"makeId", "make"}, {"modelId", "model"}, {"modelVariantId", "modelVariant"}}) {
                if (changes.has(pair[0]) && !changes.has(pair[1])) ad.remove(pair[1]);
            }
            for (Map.Entry<String, JsonElement> e : changes.entrySet()) ad.add(e.getKey(), e.getValue());
            ad.addProperty("dateUpdated", Store.now());
            store.completeAdvert(ad);
            out = Store.publicAdvert(ad);
        }
        r.json(200, out);
    }

    /** Drops app-only keys and JSON nulls from a posted advert. */
    private static JsonObject cleanAdvert(JsonObject posted) {
        JsonObject ad = new JsonObject();
        for (Map.Entry<String, JsonElement> e : posted.entrySet()) {
            String k = e.getKey();
            if (e.getValue().isJsonNull()) continue;
            if (k.equals("Images") || k.equals("Guid") || k.equals("Promoted") || k.equals("advertImagesSmall")
                    || k.equals("numberOfAdvertImages") || k.equals("deletedAdvertImages") || k.equals("editedAdvertImages")
                    || k.equals("similarAds") || k.equals("source")) continue;
            ad.add(k, e.getValue());
        }
        return ad;
    }

    private static String sectionFromPath(String s) {
        if (s == null || s.trim().isEmpty()) return "General";
        String t = s.trim();
        StringBuilder sb = new StringBuilder();
        for (String w : t.split(" ")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.equals("and") ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
        }
        return sb.toString();
    }

    private static boolean isTrader(Store.UserRec u) {
        String pkg = Store.str(u.profile, "package");
        return pkg != null && !pkg.equalsIgnoreCase("Private");
    }

    private static String displayName(Store.UserRec u) {
        String business = Store.str(u.profile, "businessName");
        if (!Store.blank(business)) return business;
        String first = Store.str(u.profile, "firstName");
        String last = Store.str(u.profile, "lastName");
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        return name.isEmpty() ? u.email() : name;
    }

    /** GET /service/Repeat/date, bearer -> the date (JSON string) from which adverts may be repeated. */
    private void repeatDate(Http.Req r) throws Exception {
        store.requireUser(r);
        r.json(200, new com.google.gson.JsonPrimitive(Store.now()));
    }

    /** PUT /service/repeat, bearer, {Ads:[id...]}: moves the caller's adverts back to the top. */
    private void repeat(Http.Req r) throws Exception {
        Store.UserRec u = store.requireUser(r);
        JsonObject body = r.jsonBody();
        JsonArray ids = Store.arr(body, "Ads");
        if (ids.size() == 0) throw new Http.Fail(400, "Ads must list at least one advert id");
        JsonArray repeated = new JsonArray();
        synchronized (store) {
            for (JsonElement e : ids) {
                JsonObject ad = advertOr404(e.getAsString());
                if (!u.id().equals(Store.str(ad, "userId"))) throw new Http.Fail(403, "Not your advert: " + e.getAsString());
            }
            String now = Store.now();
            for (JsonElement e : ids) {
                JsonObject ad = store.adverts.get(e.getAsString());
                ad.addProperty("dateUpdated", now);
                repeated.add(Store.str(ad, "id"));
                JsonObject rec = new JsonObject();
                rec.addProperty("advertId", Store.str(ad, "id"));
                rec.addProperty("userId", u.id());
                rec.addProperty("at", now);
                store.repeats.add(rec);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("statusMessage", "success");
        out.add("Ads", repeated);
        r.json(200, out);
    }

    // ================================================================ leads

    /** POST /service/lead/email, ContactCriteria: a lead for the advert's owner -> BasicResult. */
    private void leadEmail(Http.Req r) throws Exception {
        JsonObject c = r.jsonBody();
        String email = Store.str(c, "email");
        if (Store.blank(email)) throw new Http.Fail(400, "email is required");
        if (Store.blank(Store.str(c, "advertId"))) throw new Http.Fail(400, "advertId is required");
        synchronized (store) {
            JsonObject ad = advertOr404(Store.str(c, "advertId"));
            JsonObject lead = new JsonObject();
            lead.addProperty("id", String.valueOf(store.nextLeadId++));
            lead.addProperty("advertId", Store.str(ad, "id"));
            lead.add("advert", Store.advertSummary(ad));
            lead.addProperty("advertUrl", "http://www.classifieds.example/advert/" + Store.str(ad, "id"));
            lead.addProperty("userId", Store.str(ad, "userId"));
            lead.addProperty("name", Store.str(c, "name"));
            lead.addProperty("email", email);
            lead.addProperty("phone", Store.str(c, "phone"));
            lead.addProperty("message", Store.str(c, "message"));
            lead.addProperty("leadType", "EmailLead");
            lead.addProperty("leadTypeId", "1");
            lead.addProperty("state", "New");
            lead.addProperty("source", r.header("jma-source") == null ? "Web" : r.header("jma-source"));
            lead.addProperty("allowContactFromSimilarTraders", Store.str(c, "allowContactFromSimilarTraders"));
            lead.addProperty("rememberMe", String.valueOf(Store.bool(c, "rememberMe")));
            lead.addProperty("sendMeCopy", String.valueOf(Store.bool(c, "sendMeCopy")));
            lead.addProperty("createdOn", Store.now());
            store.leads.add(lead);
        }
        JsonObject out = new JsonObject();
        out.addProperty("statusMessage", "success");
        r.json(200, out);
    }

    /** GET /service/lead/myleads?leadType=A|B..., bearer -> MyLeadsResult for the token's user. */
    private void myLeads(Http.Req r) throws Exception {
        Store.UserRec u = store.requireUser(r);
        String types = r.q("leadType");
        int limit = (int) (r.q("limit") != null ? Store.num(r.q("limit")) : r.q("size") != null ? Store.num(r.q("size")) : 50);
        int offset = (int) (r.q("offset") != null ? Store.num(r.q("offset"))
                : r.q("page") != null ? (Math.max(1, Store.num(r.q("page"))) - 1) * limit : 0);
        r.json(200, leadsPage(u.id(), types, limit, offset));
    }

    /** GET /services/api/0.2/my_email_ads/{user_id}/{api_key}/{page}/{per_page}/{order_by}. */
    private void myEmailLeads(Http.Req r) throws Exception {
        if (store.userById(r.group("id")) == null) throw new Http.Fail(404, "No such user");
        int perPage = (int) Math.max(1, Store.num(r.group("perPage")));
        int page = (int) Math.max(1, Store.num(r.group("page")));
        r.json(200, leadsPage(r.group("id"), "EmailLead|Message|SMS", perPage, (page - 1) * perPage));
    }

    private JsonObject leadsPage(String userId, String types, int limit, int offset) {
        List<JsonObject> mine = new ArrayList<>();
        synchronized (store) {
            for (JsonObject l : store.leads) {
                if (!userId.equals(Store.str(l, "userId"))) continue;
                if (!Store.blank(types)) {
                    boolean any = false;
                    for (String t : types.split("\\|")) if (t.trim().equalsIgnoreCase(Store.str(l, "leadType"))) any = true;
                    if (!any) continue;
                }
                mine.add(l.deepCopy());
            }
        }
        mine.sort((a, b) -> String.valueOf(Store.str(b, "createdOn")).compareTo(String.valueOf(Store.str(a, "createdOn"))));
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(mine.size(), Math.max(0, offset) + limit); i++) page.add(mine.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("statusMessage", "success");
        out.add("entities", page);
        out.addProperty("limit", String.valueOf(limit));
        out.addProperty("offset", String.valueOf(offset));
        out.addProperty("total", String.valueOf(mine.size()));
        return out;
    }

    // ================================================================ alerts

    /** POST /service/notification/Alert, bearer or guest e-mail, SubscriptionCriteria {email, subscriptions}. */
    private void addAlert(Http.Req r) throws Exception {
        JsonObject c = r.jsonBody();
        Store.UserRec u = store.userForAuthorization(r.header("Authorization"));
        String email = Store.str(c, "email");
        if (u == null && (Store.blank(email) || !email.contains("@"))) {
            throw new Http.Fail(401, "Log in or give an email address for the alert");
        }
        JsonObject subs = c.has("subscriptions") && c.get("subscriptions").isJsonObject() ? c.getAsJsonObject("subscriptions") : new JsonObject();
        // Fields a fuller criteria may carry directly.
        for (String key : new String[]{"keyword", "categoryId", "subCategoryId", "subSubCategoryId", "intention", "price",
                "locations.region", "locations.city", "locations.suburb"}) {
            if (!subs.has(key) && c.has(key) && !c.get(key).isJsonNull()) subs.add(key, c.get(key));
        }
        JsonObject alert = new JsonObject();
        synchronized (store) {
            String keyword = Store.str(subs, "keyword");
            String categoryId = first(Store.str(subs, "subSubCategoryId"), Store.str(subs, "subCategoryId"), Store.str(subs, "categoryId"));
            JsonObject category = store.category(categoryId);
            String name = Store.str(c, "name");
            if (Store.blank(name)) {
                name = !Store.blank(keyword) ? keyword : category != null ? Store.str(category, "name") : "All adverts";
            }
            List<String> parts = new ArrayList<>();
            if (category != null) parts.add(Store.str(category, "name"));
            if (!Store.blank(keyword)) parts.add("\"" + keyword + "\"");
            for (String key : new String[]{"locations.suburb", "locations.city", "locations.region", "intention"}) {
                if (!Store.blank(Store.str(subs, key))) parts.add(Store.str(subs, key));
            }
            java.util.regex.Matcher price = java.util.regex.Pattern.compile("range\\(([^,]*),([^)]*)\\)").matcher(String.valueOf(Store.str(subs, "price")));
            if (price.matches()) {
                String min = price.group(1).trim();
                String max = price.group(2).trim();
                parts.add(max.length() > 12 ? "from R" + min : "R" + (min.isEmpty() ? "0" : min) + " to R" + max);
            }
            alert.addProperty("id", store.nextAlertId++);
            alert.addProperty("name", name);
            alert.addProperty("keyword", keyword == null ? "" : keyword);
            alert.addProperty("categoryId", categoryId == null ? "" : categoryId);
            alert.addProperty("description", parts.isEmpty() ? "All adverts" : String.join(", ", parts));
            alert.addProperty("isActive", 1);
            if (u != null) alert.addProperty("userId", u.id());
            alert.addProperty("email", u != null ? u.email() : email.trim());
            alert.add("subscriptions", subs);
            alert.addProperty("dateCreated", Store.now());
            store.alerts.add(alert);
        }
        r.json(200, alert);
    }

    private static String first(String... values) {
        for (String v : values) if (!Store.blank(v)) return v;
        return null;
    }

    /** GET /services/api/0.2/my_alerts/{user_id}/{api_key} -> MyAlertsResults {alerts}. */
    private void myAlerts(Http.Req r) throws Exception {
        String userId = r.group("id");
        JsonArray list = new JsonArray();
        synchronized (store) {
            if (store.userById(userId) == null) throw new Http.Fail(404, "No such user");
            for (JsonObject a : store.alerts) if (userId.equals(Store.str(a, "userId"))) list.add(a.deepCopy());
        }
        JsonObject out = new JsonObject();
        out.add("alerts", list);
        r.json(200, out);
    }

    /** DELETE /services/api/0.2/my_alerts/{alert_id}/{api_key}. */
    private void deleteAlert(Http.Req r) throws Exception {
        boolean removed;
        synchronized (store) {
            removed = store.alerts.removeIf(a -> r.group("id").equals(Store.str(a, "id")));
        }
        if (!removed) throw new Http.Fail(404, "No such alert");
        r.empty(200);
    }

    // ================================================================ state for tests

    private void state(Http.Req r) throws Exception {
        JsonObject out = new JsonObject();
        synchronized (store) {
            JsonArray users = new JsonArray();
            for (Store.UserRec u : store.users.values()) {
                JsonObject o = u.profile.deepCopy();
                o.add("preferences", u.preferences.deepCopy());
                users.add(o);
            }
            out.add("users", users);
            JsonArray ads = new JsonArray();
            for (JsonObject a : store.adverts.values()) ads.add(a.deepCopy());
            out.add("adverts", ads);
            out.add("leads", toArray(store.leads));
            out.add("alerts", toArray(store.alerts));
            out.add("reports", toArray(store.reports));
            out.add("passwordResets", toArray(store.passwordResets));
            out.add("impressions", toArray(store.impressions));
            out.add("repeats", toArray(store.repeats));
            out.addProperty("activeTokens", store.tokens.size());
            out.add("images", ImageHost.describe(store));
        }
        r.json(200, out);
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }
}
