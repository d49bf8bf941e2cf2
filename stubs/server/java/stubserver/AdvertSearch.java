// Stand-in for the classifieds API (test support): GET /service/advert/search.
//
// Answer (JSON names of lordeRio.retrofitResults.SearchResults and models.PromotedAds):
//   { "ads": [Advert...], "total": <int, all matches>,
//     "promotedAds": { "Top": [Advert...], "Gallery": [Advert...] } }
// PromotedAds has no @SerializedName, so its keys are the field names "Top" and "Gallery".
//
// Query, as SearchCriteria.toHashMap() builds it (every filter optional):
//   keyword=<words, all must occur>            categoryId | subCategoryId | subSubCategoryId=<id>
//   locations.region | locations.city | locations.suburb=<name or id>
//   price=range(min,max)   intention=<name or id>   state=Active|Inactive|Pending|Archived|Deleted|ALL
//   userId=<id> (may repeat; any)   mustNot=<field>:<value>[,<field>:<value>...]
//   promotions=topTracking:<n|limit>[,galleryTracking:<n|limit>]
//   sort=<field>:descending|ascending|ascendingMissingLast   (dateUpdated, Price, Photo, any field)
//   limit=<n>&offset=<n>   (or page=<1-based>&size=<n>)
// Without a state (or with ALL) the search leaves out Deleted adverts. Promoted lists come from the same
// matches: adverts holding an adPromotion of type Top / Gallery whose endDate has not passed, paged
// with the same page index (n per page, or the limit when n is "limit").
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdvertSearch {

    private static final Pattern RANGE = Pattern.compile("\\s*range\\(\\s*([^,]*)\\s*,\\s*([^)]*)\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);

    private final Store store;

    AdvertSearch(Store store) {
        this.store = store;
    }

    void handle(Http.Req r) throws Exception {
        JsonObject result;
        synchronized (store) {
            result = search(r);
        }
        r.json(200, result);
    }

    private JsonObject search(Http.Req r) {
        List<String> userIds = new ArrayList<>();
        // Retrofit sends a repeated key when both the map and @Query carry userId; the raw query keeps both.
        String rawQuery = r.ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("userId=")) userIds.add(Http.decode(pair.substring(7).replace('+', ' ')));
            }
        }

        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject ad : store.adverts.values()) {
            if (matches(ad, r, userIds)) matches.add(ad);
        }
        sort(matches, r.q("sort"));

        int limit = intParam(r.q("limit"), -1);
        int offset = intParam(r.q("offset"), 0);
        if (limit < 0 && r.q("size") != null) {
            limit = intParam(r.q("size"), 20);
            offset = (Math.max(1, intParam(r.q("page"), 1)) - 1) * limit;
        }
        if (limit < 0) limit = 20;
        offset = Math.max(0, offset);

        JsonArray ads = new JsonArray();
        for (int i = offset; i < Math.min(matches.size(), offset + limit); i++) {
            ads.add(Store.publicAdvert(matches.get(i)));
        }

        JsonObject promoted = new JsonObject();
        promoted.add("Top", new JsonArray());
        promoted.add("Gallery", new JsonArray());
        String promotions = r.q("promotions");
        if (promotions != null) {
            int pageIndex = limit > 0 ? offset / limit : 0;
            for (String part : promotions.split(",")) {
                String[] kv = part.split(":", 2);
                String kind = kv[0].trim().toLowerCase(Locale.ROOT);
                String type = kind.startsWith("top") ? "Top" : kind.startsWith("gallery") ? "Gallery" : null;
                if (type == null) continue;
                int n = kv.length > 1 && !kv[1].trim().equalsIgnoreCase("limit") ? intParam(kv[1], 0) : limit;
                JsonArray list = promoted.getAsJsonArray(type);
                List<JsonObject> withType = new ArrayList<>();
                for (JsonObject ad : matches) if (hasPromotion(ad, type)) withType.add(ad);
                for (int i = pageIndex * n; i < Math.min(withType.size(), pageIndex * n + n); i++) {
                    list.add(Store.publicAdvert(withType.get(i)));
                }
            }
        }

        JsonObject out = new JsonObject();
        out.add("ads", ads);
        out.addProperty("total", matches.size());
        out.add("promotedAds", promoted);
        return out;
    }

    private boolean matches(JsonObject ad, Http.Req r, List<String> userIds) {
        String state = r.q("state");
        String adState = Store.str(ad, "state");
        if (state != null && !state.trim().isEmpty() && !state.trim().equalsIgnoreCase("ALL")) {
            boolean any = false;
            for (String s : state.split("[,|]")) if (s.trim().equalsIgnoreCase(adState)) any = true;
            if (!any) return false;
        } else if ("Deleted".equalsIgnoreCase(adState)) {
            return false;
        }

        if (!userIds.isEmpty() && !userIds.contains(Store.str(ad, "userId"))) return false;

        for (String key : new String[]{"categoryId", "subCategoryId", "subSubCategoryId"}) {
            String want = r.q(key);
            if (want == null || want.isEmpty()) continue;
            if (!categoriesOf(ad).contains(want)) return false;
        }

        if (!place(ad, "region", "regionId", r.q("locations.region"))) return false;
        if (!place(ad, "city", "cityId", r.q("locations.city"))) return false;
        if (!place(ad, "suburb", "suburbId", r.q("locations.suburb"))) return false;

        String intention = r.q("intention");
        if (intention != null && !intention.isEmpty()
                && !intention.equalsIgnoreCase(Store.str(ad, "intention"))
                && !intention.equals(Store.str(ad, "intentionId"))) return false;

        String price = r.q("price");
        if (price != null && !price.isEmpty()) {
            Matcher m = RANGE.matcher(price);
            if (!m.matches()) throw new Http.Fail(400, "price must look like range(min,max)");
            Double p = Store.dbl(ad, "price");
            if (p == null) return false;
            Double min = parse(m.group(1));
            Double max = parse(m.group(2));
            if (min != null && p < min) return false;
            if (max != null && p > max) return false;
        }

        String mustNot = r.q("mustNot");
        if (mustNot != null) {
            for (String clause : mustNot.split(",")) {
                String[] kv = clause.split(":", 2);
                if (kv.length < 2) continue;
                String value = Store.str(ad, kv[0].trim());
                if (value != null && value.equalsIgnoreCase(kv[1].trim())) return false;
            }
        }

        String keyword = r.q("keyword");
        if (keyword != null && !keyword.trim().isEmpty()) {
            String text = searchableText(ad);
            for (String word : keyword.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty() && !text.contains(word)) return false;
            }
        }
        return true;
    }

    /** Every category id the advert sits under, its own levels and all their ancestors. */
    private List<String> categoriesOf(JsonObject ad) {
        List<String> all = new ArrayList<>();
        for (String key : new String[]{"categoryId", "subCategoryId", "subSubCategoryId", "makeId", "modelId", "modelVariantId"}) {
            for (String id : store.categoryChain(Store.str(ad, key))) if (!all.contains(id)) all.add(id);
        }
        return all;
    }

    private static boolean place(JsonObject ad, String nameKey, String idKey, String want) {
        if (want == null || want.trim().isEmpty()) return true;
        for (JsonElement e : Store.arr(ad, "locations")) {
            if (!e.isJsonObject()) continue;
            JsonObject loc = e.getAsJsonObject();
            if (want.trim().equalsIgnoreCase(Store.str(loc, nameKey)) || want.trim().equals(Store.str(loc, idKey))) return true;
        }
        return false;
    }

    private static String searchableText(JsonObject ad) {
        StringBuilder sb = new StringBuilder();
        for (String key : Arrays.asList("title", "description", "category", "subCategory", "subSubCategory",
                "make", "model", "modelVariant", "adDisplayId", "seller", "intention", "color", "fuelType", "transmission", "year")) {
            String v = Store.str(ad, key);
            if (v != null) sb.append(' ').append(v);
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    static boolean hasPromotion(JsonObject ad, String type) {
        String now = Store.now();
        for (JsonElement e : Store.arr(ad, "adPromotions")) {
            if (!e.isJsonObject()) continue;
            JsonObject p = e.getAsJsonObject();
            if (!type.equalsIgnoreCase(Store.str(p, "adPromotionType"))) continue;
            String end = Store.str(p, "endDate");
            if (end == null || end.compareTo(now) >= 0) return true;
        }
        return false;
    }

    private static void sort(List<JsonObject> ads, String sort) {
        String field = "dateUpdated";
        boolean descending = true;
        if (sort != null && !sort.trim().isEmpty()) {
            String[] kv = sort.split(":", 2);
            field = kv[0].trim();
            descending = kv.length < 2 || kv[1].trim().toLowerCase(Locale.ROOT).startsWith("desc");
        }
        final String f = field;
        final boolean desc = descending;
        ads.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                Comparable<Object> va = sortValue(a, f);
                Comparable<Object> vb = sortValue(b, f);
                int c;
                if (va == null && vb == null) c = 0;
                else if (va == null) return 1;      // missing values always last
                else if (vb == null) return -1;
                else if (va.getClass() != vb.getClass()) {
                    c = desc ? String.valueOf(vb).compareTo(String.valueOf(va)) : String.valueOf(va).compareTo(String.valueOf(vb));
                } else c = desc ? vb.compareTo(va) : va.compareTo(vb);
                if (c != 0) return c;
                return Long.compare(Store.num(Store.str(b, "id")), Store.num(Store.str(a, "id")));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> sortValue(JsonObject ad, String field) {
        if (field.equalsIgnoreCase("photo") || field.equalsIgnoreCase("photos")) {
            return (Comparable<Object>) (Comparable<?>) Store.arr(ad, "photos").size();
        }
        String key = null;
        for (String k : ad.keySet()) if (k.equalsIgnoreCase(field)) key = k;
        if (key == null) return null;
        String v = Store.str(ad, key);
        if (v == null || v.isEmpty()) return null;
        Double d = Store.dbl(ad, key);
        if (d != null) return (Comparable<Object>) (Comparable<?>) d;
        return (Comparable<Object>) (Comparable<?>) v.toLowerCase(Locale.ROOT);
    }

    private static Double parse(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new Http.Fail(400, "Bad number in price range: " + s);
        }
    }

    private static int intParam(String s, int dflt) {
        if (s == null || s.trim().isEmpty()) return dflt;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Http.Fail(400, "Not a number: " + s);
        }
    }
}
