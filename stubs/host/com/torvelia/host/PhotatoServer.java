// Stand-in for the app's servers: http://service.example/ (share folders, picture uploads, picture lists,
// notices), http://shared-photos.example/ (uploaded files, feedback), http://share.service.example/ (share
// page) and http://crashlogs.example/ (crash logs). One HTTP server on 127.0.0.1 does the real work of each
// endpoint with the data under its data folder:
//   uploads/<folder>/<name>, uploads/<folder>/thum_<name>   the pictures and their thumbnails
//   folders/<folder>.json    {"idx": n, "pictures": [{"title","name","tags","width","height"}, ...]}
//   notices.json             [{"lang","title","text","cretime"}, ...] (a default one is written if missing)
//   opinions.txt             one JSON line per feedback;  crashlogs/<time>.txt  one file per crash log
// The app reaches it unchanged: start() sets the JVM's http proxy to this server, so every http request,
// whatever host it names, arrives here with an absolute URI; the server routes on host + path.
package com.torvelia.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PhotatoServer {

    private static final int THUMBNAIL_WIDTH = 320;
    /**
     * The notices start as this fixed list, written only when notices.json is missing, so edits to
     * that file survive restarts.
     */
    private static final String DEFAULT_NOTICES = "[\n"
            + " {\"lang\": \"en\", \"title\": \"Welcome\", \"text\": \"Tag your photos and find them again.\", \"cretime\": \"2015-01-05 09:00:00\"},\n"
            + " {\"lang\": \"en\", \"title\": \"Share links\", \"text\": \"Shared links now stay open for 5 days.\", \"cretime\": \"2015-03-02 10:30:00\"},\n"
            + " {\"lang\": \"ko\", \"title\": \"Welcome\", \"text\": \"Tag your photos and find them again.\", \"cretime\": \"2015-01-05 09:00:00\"}\n"
            + "]\n";

    private final File dataDir;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    /** A form field, or a file part when fileName is set. */
    private static final class Part {
        String fileName;
        byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private PhotatoServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        new File(dataDir, "uploads").mkdirs();
        new File(dataDir, "folders").mkdirs();
        File notices = new File(dataDir, "notices.json");
        if (!notices.exists()) Files.write(notices.toPath(), DEFAULT_NOTICES.getBytes(StandardCharsets.UTF_8));
        // Port 0 binds any free loopback port, so the port differs on every start and is read back
        // through port().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on a free loopback port and points the JVM's http proxy at it. */
    public static PhotatoServer start(File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PhotatoServer server = new PhotatoServer(dataDir);
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        // Only the http.* proxy properties are set, so plain http requests reach this server,
        // while https requests, which the JVM sends through the https.* settings, do not.
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    /** Stops the server and removes the proxy setting. */
    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public File dataDir() {
        return dataDir;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, Part> form = form(ex, uri);
            // Routing uses the host the app named plus the path, and ignores the method, so GET
            // and POST reach the same endpoint; a request with no Host header gives the key "null"
            // and ends in the 404 branch.
            switch (host + path) {
                case "service.example/api/share/makeFolder": json(ex, makeFolder()); break;
                case "service.example/api/share/uploadPicture": json(ex, uploadPicture(form)); break;
                case "service.example/api/share/getPictures": json(ex, getPictures(field(form, "f"))); break;
                case "service.example/api/notice/getNewNotice": json(ex, newNotice(field(form, "lang"))); break;
                case "shared-photos.example/api/opinion/sendOpinion": json(ex, sendOpinion(form)); break;
                case "crashlogs.example/api/report/sendLog": json(ex, sendLog(form)); break;
                default:
                    if (host.equals("shared-photos.example") && path.startsWith("/uploads/")) file(ex, path.substring(9));
                    else if (host.equals("share.service.example") && path.length() > 1) sharePage(ex, path.substring(1));
                    else send(ex, 404, "application/json", failure().toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failing endpoint still answers with a JSON body of result false, but with status
            // 500 rather than the 200 that failures returned by the endpoints get.
            send(ex, 500, "application/json", failure().toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints

    private synchronized JSONObject makeFolder() throws IOException, JSONException {
        String name;
        do {
            name = randomName();
        } while (new File(dataDir, "uploads/" + name).exists() || folderFile(name).exists());
        // The new idx is the count of folder files plus one, so deleting a folder file can make a
        // later folder get an idx already in use.
        int idx = new File(dataDir, "folders").list().length + 1;
        new File(dataDir, "uploads/" + name).mkdirs();
        writeFolder(name, new JSONObject().put("idx", idx).put("pictures", new JSONArray()));
        return success(new JSONObject().put("name", name).put("idx", idx));
    }

    private synchronized JSONObject uploadPicture(Map<String, Part> form) throws IOException, JSONException {
        String folder = field(form, "folder");
        JSONObject meta = readFolder(folder);
        Part file = form.get("myfile[]");
        String fidx = field(form, "fidx");
        // An upload is accepted only if fidx equals the folder's stored idx; for a folder made
        // with idx 3, fidx "3" passes and "03" fails.
        if (meta == null || file == null || file.fileName == null || fidx == null
                || !fidx.equals(Integer.toString(meta.getInt("idx"))))
            return failure();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data));
        if (image == null) return failure();

        File dir = new File(dataDir, "uploads/" + folder);
        String name = storedName(dir, file.fileName);
        Files.write(new File(dir, name).toPath(), file.data);
        ImageIO.write(thumbnail(image), "jpg", new File(dir, "thum_" + name));

        String tags = field(form, "tags[]");
        meta.getJSONArray("pictures").put(new JSONObject()
                .put("title", field(form, "title") == null ? "" : field(form, "title"))
                .put("name", name)
                .put("tags", tags == null ? "" : tags)
                .put("width", image.getWidth())
                .put("height", image.getHeight()));
        writeFolder(folder, meta);
        return new JSONObject().put("result", true);
    }

    private synchronized JSONObject getPictures(String folder) throws IOException, JSONException {
        JSONObject meta = readFolder(folder);
        if (meta == null) return failure();
        return new JSONObject().put("result", true).put("message", meta.getJSONArray("pictures"));
    }

    /** The newest notice (greatest cretime) in the given language. */
    private JSONObject newNotice(String lang) throws IOException, JSONException {
        JSONArray notices = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "notices.json").toPath()), StandardCharsets.UTF_8));
        JSONObject newest = null;
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            if (n.optString("lang").equals(lang) && (newest == null || n.optString("cretime").compareTo(newest.optString("cretime")) > 0))
                newest = n;
        }
        if (newest == null) return failure();
        return success(new JSONObject().put("title", newest.optString("title")).put("text", newest.optString("text"))
                .put("cretime", newest.optString("cretime")));
    }

    private synchronized JSONObject sendOpinion(Map<String, Part> form) throws IOException, JSONException {
        String opinion = field(form, "opinion");
        if (opinion == null || opinion.trim().isEmpty()) return failure();
        String line = new JSONObject().put("time", now()).put("email", String.valueOf(field(form, "email")))
                .put("opinion", opinion).toString() + "\n";
        Files.write(new File(dataDir, "opinions.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new JSONObject().put("result", true);
    }

    private synchronized JSONObject sendLog(Map<String, Part> form) throws IOException, JSONException {
        String log = field(form, "errorlog");
        if (log == null) return failure();
        File dir = new File(dataDir, "crashlogs");
        dir.mkdirs();
        String text = "time: " + now() + "\nmodel: " + field(form, "model") + "\nappversion: " + field(form, "appversion")
                + "\n\n" + log + "\n";
        File out = new File(dir, System.currentTimeMillis() + ".txt");
        for (int i = 1; out.exists(); i++) out = new File(dir, System.currentTimeMillis() + "-" + i + ".txt");
        Files.write(out.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("result", true);
    }

    /** GET uploads/<folder>/<name>: the stored picture or thumbnail. */
    private void file(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        File f = parts.length == 2 && safe(parts[0]) && safe(parts[1]) ? new File(dataDir, "uploads/" + parts[0] + "/" + parts[1]) : null;
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    /** The page a share link opens: the folder's title and its thumbnails. */
    private synchronized void sharePage(HttpExchange ex, String folder) throws IOException, JSONException {
        JSONObject meta = readFolder(folder);
        if (meta == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray pictures = meta.getJSONArray("pictures");
        // as in the app, the last picture's title is the folder's
        String title = pictures.length() == 0 ? "" : pictures.getJSONObject(pictures.length() - 1).getString("title");
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(title)).append("</h1>");
        for (int i = 0; i < pictures.length(); i++) {
            JSONObject p = pictures.getJSONObject(i);
            html.append("<a href=\"http://shared-photos.example/uploads/").append(folder).append('/').append(p.getString("name"))
                    .append("\"><img src=\"http://shared-photos.example/uploads/").append(folder).append("/thum_")
                    .append(p.getString("name")).append("\"></a>");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- storage

    private File folderFile(String folder) {
        return new File(dataDir, "folders/" + folder + ".json");
    }

    private JSONObject readFolder(String folder) throws IOException, JSONException {
        if (folder == null || !safe(folder) || !folderFile(folder).isFile()) return null;
        return new JSONObject(new String(Files.readAllBytes(folderFile(folder).toPath()), StandardCharsets.UTF_8));
    }

    private void writeFolder(String folder, JSONObject meta) throws IOException, JSONException {
        Files.write(folderFile(folder).toPath(), meta.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    /** URL-safe folder name of 8 lower-case letters and digits. */
    private String randomName() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** The uploaded file name made URL-safe and distinct within the folder (name and thumbnail both free). */
    private static String storedName(File dir, String fileName) {
        String base = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (base.isEmpty()) base = "picture.jpg";
        int dot = base.lastIndexOf('.');
        String stem = dot <= 0 ? base : base.substring(0, dot), ext = dot <= 0 ? "" : base.substring(dot);
        String name = base;
        for (int i = 2; new File(dir, name).exists() || new File(dir, "thum_" + name).exists(); i++) name = stem + "_" + i + ext;
        return name;
    }

    private static boolean safe(String name) {
        return name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".");
    }

    private static BufferedImage thumbnail(BufferedImage image) {
        int w = Math.min(THUMBNAIL_WIDTH, image.getWidth());
        int h = Math.max(1, image.getHeight() * w / image.getWidth());
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return thumb;
    }

    // ---- http

    /** Query parameters plus the body's fields: form-urlencoded or multipart/form-data. */
    private static Map<String, Part> form(HttpExchange ex, URI uri) throws IOException {
        Map<String, Part> form = new HashMap<>();
        urlEncoded(uri.getRawQuery(), form);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), form);
        else urlEncoded(new String(body, StandardCharsets.ISO_8859_1), form);
        return form;
    }

    private static void urlEncoded(String s, Map<String, Part> form) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            Part p = new Part();
            p.data = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), p);
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, Part> form) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
            Part p = new Part();
            if (headers.matches("(?is).*\\bfilename=\"[^\"]*\".*")) p.fileName = headers.replaceAll("(?is).*\\bfilename=\"([^\"]*)\".*", "$1");
            p.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            form.put(name, p);
            at = end + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String field(Map<String, Part> form, String name) {
        Part p = form.get(name);
        return p == null ? null : p.text();
    }

    private static JSONObject success(JSONObject message) throws JSONException {
        return new JSONObject().put("result", true).put("message", message);
    }

    private static JSONObject failure() {
        try {
            return new JSONObject().put("result", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, JSONObject answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
