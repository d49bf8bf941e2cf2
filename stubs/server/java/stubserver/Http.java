// Stand-in for the classifieds API, the app update service and the image host (test support):
// the small HTTP plumbing they share - one request object with the decoded path, query, headers and
// body, reply helpers, and a router that dispatches by method and path pattern.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    /** Thrown by handlers to answer with a status and a small JSON body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            super(message);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("statusMessage", "error");
            body.addProperty("errorMessage", message);
        }
    }

    interface Handler {
        void handle(Req r) throws Exception;
    }

    /** One request: decoded path, path groups, query, headers, body and the reply. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;          // percent-decoded path
        final Map<String, String> query;
        private byte[] body;
        Matcher groups;
        boolean answered;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = decodePath(ex.getRequestURI().getRawPath());
            this.query = parseForm(ex.getRequestURI().getRawQuery());
        }

        String group(String name) {
            return groups.group(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = ex.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** The JSON body as an object; an empty body gives an empty object, anything else 400. */
        JsonObject jsonBody() throws IOException {
            String text = bodyText().trim();
            if (text.isEmpty()) return new JsonObject();
            try {
                JsonElement e = new JsonParser().parse(text);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // fall through
            }
            throw new Fail(400, "Request body must be a JSON object");
        }

        Map<String, String> formBody() throws IOException {
            return parseForm(bodyText());
        }

        void json(int status, JsonElement payload) throws IOException {
            String text = GSON.toJson(payload);
            send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            if (answered) return;
            answered = true;
            if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
            boolean noBody = bytes == null || bytes.length == 0 || "HEAD".equals(method) || status == 204;
            ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
            if (!noBody) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        }

        void empty(int status) throws IOException {
            send(status, null, null);
        }

        void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            empty(301);
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.handler = handler;
        }
    }

    /** Dispatches on method and decoded path; unknown paths get 404, known paths with another method 405. */
    static final class Router implements HttpHandler {
        private final List<Route> routes = new ArrayList<>();
        private final boolean verbose = Boolean.getBoolean("stub.verbose");

        void add(String method, String regex, Handler handler) {
            routes.add(new Route(method, regex, handler));
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Req r = new Req(ex);
            int status = 0;
            try {
                boolean pathKnown = false;
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(r.path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!route.method.equals(r.method)) continue;
                    r.groups = m;
                    route.handler.handle(r);
                    if (!r.answered) r.empty(200);
                    return;
                }
                throw new Fail(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "No such path: ") + r.method + " " + r.path);
            } catch (Fail f) {
                status = f.status;
                if (!r.answered) r.json(f.status, f.body);
            } catch (Exception e) {
                status = 500;
                e.printStackTrace();
                if (!r.answered) r.json(500, new Fail(500, "Server error: " + e).body);
            } finally {
                if (verbose) System.err.println("stub " + r.method + " " + ex.getRequestURI() + " -> " + (status == 0 ? "ok" : status));
                ex.close();
            }
        }
    }

    static String decode(String s) {
        if (s == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            byte b = in[i];
            if (b == '%' && i + 2 < in.length) {
                int hi = Character.digit(in[i + 1], 16);
                int lo = Character.digit(in[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String decodePath(String raw) {
        return raw == null ? "/" : decode(raw);
    }

    /** Parses a query string or form body; '+' means space there. Later keys win. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(decode(k.replace('+', ' ')), decode(v.replace('+', ' ')));
        }
        return map;
    }
}
