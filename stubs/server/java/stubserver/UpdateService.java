// Stand-in for the app update service (update-service.example / appupdate.devhost.example, test
// support): GET /api/AppVersion/LatestVersion?appGUID&appPackageName&appVersionName&appBuildNumber
// answers models/Version.java {shouldUpdate, forceUpdate, toVersionName, toBuildNumber} by comparing
// the version the app sends with seed.json "appVersion": {latestVersionName, latestBuildNumber,
// minimumBuildNumber, minimumVersionName, optional appGUID / packageName that must then match}.
package stubserver;

import com.google.gson.JsonObject;

final class UpdateService {

    private final Store store;

    UpdateService(Store store) {
        this.store = store;
    }

    void register(Http.Router router) {
        router.add("GET", "^/api/AppVersion/LatestVersion/?$", this::latestVersion);
    }

    private void latestVersion(Http.Req r) throws Exception {
        JsonObject v = store.appVersion;
        String guid = Store.str(v, "appGUID");
        String pkg = Store.str(v, "packageName");
        if (guid != null && r.q("appGUID") != null && !guid.equalsIgnoreCase(r.q("appGUID"))) {
            throw new Http.Fail(404, "Unknown application " + r.q("appGUID"));
        }
        if (pkg != null && r.q("appPackageName") != null && !pkg.equals(r.q("appPackageName"))) {
            throw new Http.Fail(404, "Unknown application package " + r.q("appPackageName"));
        }
        String latestName = Store.str(v, "latestVersionName");
        long latestBuild = Store.num(Store.str(v, "latestBuildNumber"));
        long minBuild = Store.num(Store.str(v, "minimumBuildNumber"));
        String minName = Store.str(v, "minimumVersionName");

        long build = Store.num(r.q("appBuildNumber"));
        String name = r.q("appVersionName");

        boolean older;
        boolean forced;
        if (build > 0) {
            older = build < latestBuild;
            forced = build < minBuild;
        } else if (name != null && !name.isEmpty()) {
            older = latestName != null && compareVersions(name, latestName) < 0;
            forced = minName != null && compareVersions(name, minName) < 0;
        } else {
            throw new Http.Fail(400, "appBuildNumber or appVersionName is required");
        }

        JsonObject out = new JsonObject();
        out.addProperty("shouldUpdate", older);
        out.addProperty("forceUpdate", forced);
        if (latestName != null) out.addProperty("toVersionName", latestName);
        out.addProperty("toBuildNumber", latestBuild);
        r.json(200, out);
    }

    /** Dotted numeric comparison, "1.10.0" > "1.9". Non-numeric parts compare as text. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.\\-]");
        String[] y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) return c;
        }
        return 0;
    }
}
