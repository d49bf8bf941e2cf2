// Stand-in for the image host images2.classifieds.example (test support):
//   POST   /api/storage/{ownerId}/images            multipart; each file part (the app names it
//                                                    "image") is stored under the owner GUID;
//                                                    answers a JSON array of the new image URLs
//   GET    /api/storage/{ownerId}/images/{file}     the stored bytes (JPEG/PNG content type)
//   GET    /api/storage/{ownerId}/images/{name}/thumb   the stored image {name}.jpg (or {name})
//                                                    scaled down to at most 300 px wide, as JPEG
//   DELETE /api/storage/{ownerId}/images[/{file}]   removes one image or all of the owner's
// Seeded advert photos and user pictures that point at /api/storage/... are generated as small
// JPEGs at start, so every seeded URL serves a real decodable image.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageHost {

    static final Pattern STORAGE_PATH = Pattern.compile("/api/storage/([^/]+)/images/([^/?#]+)");

    private final Store store;
    private final String baseUrl;   // e.g. https://images2.classifieds.example/

    ImageHost(Store store, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    void register(Http.Router router) {
        router.add("POST", "^/api/storage/(?<owner>[^/]+)/images/?$", this::upload);
        router.add("GET", "^/api/storage/(?<owner>[^/]+)/images/(?<file>[^/]+)$", this::serve);
        router.add("GET", "^/api/storage/(?<owner>[^/]+)/images/(?<file>[^/]+)/thumb$", this::thumb);
        router.add("HEAD", "^/api/storage/(?<owner>[^/]+)/images/(?<file>[^/]+)$", this::serve);
        router.add("DELETE", "^/api/storage/(?<owner>[^/]+)/images/(?<file>[^/]+)$", this::deleteOne);
        router.add("DELETE", "^/api/storage/(?<owner>[^/]+)/images/?$", this::deleteAll);
    }

    /** Generates an image for every /api/storage/... URL the seed mentions. */
    void seedImages() throws IOException {
        List<String> urls = new ArrayList<>();
        for (JsonObject ad : store.adverts.values()) {
            for (JsonElement p : Store.arr(ad, "photos")) urls.add(p.getAsString());
        }
        for (Store.UserRec u : store.users.values()) {
            for (String key : new String[]{"logo", "profilePicture"}) {
                String v = Store.str(u.profile, key);
                if (v != null) urls.add(v);
            }
        }
        for (String url : urls) {
            Matcher m = STORAGE_PATH.matcher(url);
            if (m.find()) {
                String key = m.group(1) + "/" + m.group(2);
                if (!store.images.containsKey(key)) store.images.put(key, makeJpeg(key));
            }
        }
    }

    static byte[] makeJpeg(String seed) throws IOException {
        int h = seed.hashCode();
        Color base = new Color((h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
        BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(base);
        g.fillRect(0, 0, 96, 72);
        g.setColor(base.darker().darker());
        g.fillOval(24, 12, 48, 48);
        g.dispose();
        return jpeg(img);
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Stores the parts and returns their URLs on this host. */
    List<String> store(String owner, List<Part> parts) {
        List<String> urls = new ArrayList<>();
        synchronized (store) {
            for (Part p : parts) {
                if (p.data.length == 0) continue;
                String ext = isPng(p.data) ? "png" : "jpg";
                String file = store.randomCode(12) + "." + ext;
                store.images.put(owner + "/" + file, p.data);
                urls.add(baseUrl + "api/storage/" + owner + "/images/" + file);
            }
        }
        return urls;
    }

    private void upload(Http.Req r) throws Exception {
        List<Part> parts = fileParts(r);
        if (parts.isEmpty()) throw new Http.Fail(400, "No image part in the upload");
        JsonArray out = new JsonArray();
        for (String url : store(r.group("owner"), parts)) out.add(url);
        r.json(200, out);
    }

    private void serve(Http.Req r) throws Exception {
        byte[] bytes;
        synchronized (store) {
            bytes = store.images.get(r.group("owner") + "/" + r.group("file"));
        }
        if (bytes == null) throw new Http.Fail(404, "No such image");
        r.send(200, isPng(bytes) ? "image/png" : "image/jpeg", bytes);
    }

    /** The app asks for the thumbnail by the image's name without ".jpg". */
    private void thumb(Http.Req r) throws Exception {
        byte[] bytes;
        synchronized (store) {
            String key = r.group("owner") + "/" + r.group("file");
            bytes = store.images.containsKey(key + ".jpg") ? store.images.get(key + ".jpg") : store.images.get(key);
        }
        if (bytes == null) throw new Http.Fail(404, "No such image");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null && image.getWidth() > 300) {
            int height = Math.max(1, image.getHeight() * 300 / image.getWidth());
            BufferedImage small = new BufferedImage(300, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, 300, height, null);
            g.dispose();
            bytes = jpeg(small);
        }
        r.send(200, isPng(bytes) ? "image/png" : "image/jpeg", bytes);
    }

    private void deleteOne(Http.Req r) throws Exception {
        byte[] removed;
        synchronized (store) {
            removed = store.images.remove(r.group("owner") + "/" + r.group("file"));
        }
        if (removed == null) throw new Http.Fail(404, "No such image");
        r.json(200, new JsonArray());
    }

    private void deleteAll(Http.Req r) throws Exception {
        JsonArray removed = new JsonArray();
        synchronized (store) {
            String prefix = r.group("owner") + "/";
            Iterator<Map.Entry<String, byte[]>> it = store.images.entrySet().iterator();
            while (it.hasNext()) {
                String key = it.next().getKey();
                if (key.startsWith(prefix)) {
                    removed.add(baseUrl + "api/storage/" + r.group("owner") + "/images/" + key.substring(prefix.length()));
                    it.remove();
                }
            }
        }
        r.json(200, removed);
    }

    private static boolean isPng(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    // ---------------------------------------------------------------- multipart

    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    /** The parts of a multipart/form-data body that carry a file name or are named "image"/"file". */
    static List<Part> fileParts(Http.Req r) throws IOException {
        List<Part> out = new ArrayList<>();
        for (Part p : multipart(r)) {
            if (p.filename != null || "image".equalsIgnoreCase(p.name) || "file".equalsIgnoreCase(p.name)
                    || (p.contentType != null && p.contentType.startsWith("image/"))) {
                out.add(p);
            }
        }
        return out;
    }

    static List<Part> multipart(Http.Req r) throws IOException {
        String ct = r.header("Content-Type");
        if (ct == null || !ct.toLowerCase().startsWith("multipart/")) throw new Http.Fail(400, "Expected a multipart body");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) throw new Http.Fail(400, "Multipart body without boundary");
        // ISO-8859-1 maps every byte to one char, so indexes work on bytes.
        String body = new String(r.body(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + bm.group(1);
        List<Part> parts = new ArrayList<>();
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (body.startsWith("--", start)) break;              // closing delimiter
            if (body.startsWith("\r\n", start)) start += 2;
            int headerEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String line : body.substring(start, headerEnd).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-disposition")) {
                    p.name = param(value, "name");
                    p.filename = param(value, "filename");
                } else if (name.equals("content-type")) {
                    p.contentType = value;
                }
            }
            p.data = body.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(p);
            pos = next + 2;
        }
        return parts;
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        if (m.find()) return m.group(1);
        m = Pattern.compile("(?:^|;)\\s*" + name + "=([^;]*)").matcher(header);
        return m.find() ? m.group(1).trim() : null;
    }

    static JsonObject describe(Store store) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, byte[]> e : store.images.entrySet()) o.addProperty(e.getKey(), e.getValue().length);
        return o;
    }
}
