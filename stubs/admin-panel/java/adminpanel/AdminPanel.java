// Stand-in for the app's admin panel (the band's song server): the JSON API and /upload/ files,
// answered from data.json beside it, on localhost at Config.ADMIN_PANEL_URL's port.
package adminpanel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AdminPanel {

    private static final String DEFAULT_DATA = "stubs/admin-panel/data.json";
    private static final String[] SONG_FIELDS = {"song_id", "song_name", "song_artist", "song_image", "song_url",
            "song_year", "song_genre", "song_label", "song_writer", "song_duration", "song_lyrics"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Raw query string of the last request to each path, e.g. lastQuery.get("/api/songs"). */
    public static final Map<String, String> lastQuery = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static volatile JsonObject data;
    private static volatile File uploadDir;

    public static synchronized void start() {
        if (server != null) return;
        if (data == null) load(null);
        int port = Integer.parseInt(System.getProperty("admin.port", "8089"));
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("admin panel: cannot bind localhost:" + port, e);
        }
        server.createContext("/", AdminPanel::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "admin-panel");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it: a daemon, so
        // the server never keeps a test or start-command JVM alive (main() waits on its own).
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads dataFile (null: the default one); /upload/ then serves the upload folder beside it. */
    public static synchronized void load(String dataFile) {
        File file = new File(dataFile != null ? dataFile : System.getProperty("admin.data", DEFAULT_DATA))
                .getAbsoluteFile();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("admin panel: cannot read " + file, e);
        }
        File upload = new File(file.getParentFile(), "upload");
        uploadDir = upload.isDirectory() ? upload : new File(new File(DEFAULT_DATA).getAbsoluteFile().getParentFile(), "upload");
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) load(args[0]);
        start();
        System.out.println("admin panel on http://localhost:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            lastQuery.put(path, raw == null ? "" : raw);
            Map<String, String> q = parseQuery(raw);
            JsonObject d = data;
            Object body;
            switch (path) {
                case "/api/settings":
                    JsonObject info = new JsonObject();
                    info.add("getInfo", d.get("settings"));
                    body = info;
                    break;
                case "/api/package_name":
                    body = Collections.singletonMap("package_name", d.get("package_name").getAsString());
                    break;
                case "/api/songs":
                    String type = q.get("type");
                    List<Map<String, String>> list = new ArrayList<>();
                    for (JsonElement s : d.getAsJsonArray("songs")) {
                        if ("recent".equals(type) || "single".equals(type) && s.getAsJsonObject().get("single").getAsBoolean()) {
                            list.add(song(d, s.getAsJsonObject()));
                        }
                    }
                    body = Collections.singletonMap("song_list", sorted(list, q));
                    break;
                case "/api/albums":
                    List<Map<String, String>> albums = new ArrayList<>();
                    for (JsonElement a : d.getAsJsonArray("albums")) {
                        JsonObject o = a.getAsJsonObject();
                        if (o.get("type").getAsString().equals(q.get("type"))) {
                            Map<String, String> m = new LinkedHashMap<>();
                            for (String k : new String[]{"cid", "album_name", "album_image", "album_year"}) {
                                m.put(k, o.get(k).getAsString());
                            }
                            albums.add(m);
                        }
                    }
                    body = sorted(albums, q);
                    break;
                case "/api/album_songs":
                    List<Map<String, String>> inAlbum = new ArrayList<>();
                    for (JsonElement s : d.getAsJsonArray("songs")) {
                        if (s.getAsJsonObject().get("cid").getAsString().equals(q.get("id"))) {
                            inAlbum.add(song(d, s.getAsJsonObject()));
                        }
                    }
                    body = inAlbum;
                    break;
                case "/api/compilation_songs":
                    List<Map<String, String>> inCompilation = new ArrayList<>();
                    JsonObject compilation = album(d, q.get("id"));
                    if (compilation != null && compilation.has("songs")) {
                        for (JsonElement id : compilation.getAsJsonArray("songs")) {
                            for (JsonElement s : d.getAsJsonArray("songs")) {
                                if (s.getAsJsonObject().get("song_id").getAsString().equals(id.getAsString())) {
                                    inCompilation.add(song(d, s.getAsJsonObject()));
                                }
                            }
                        }
                    }
                    body = inCompilation;
                    break;
                case "/api/search":
                    String text = q.containsKey("q") ? q.get("q").toLowerCase(Locale.ROOT) : "";
                    List<Map<String, String>> found = new ArrayList<>();
                    for (JsonElement s : d.getAsJsonArray("songs")) {
                        if (s.getAsJsonObject().get("song_name").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                            found.add(song(d, s.getAsJsonObject()));
                        }
                    }
                    body = Collections.singletonMap("search_result", found);
                    break;
                default:
                    if (path.startsWith("/upload/")) {
                        sendFile(ex, path.substring("/upload/".length()));
                    } else {
                        send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                    }
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain; charset=utf-8", "Bad Request".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Server Error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static JsonObject album(JsonObject d, String cid) {
        for (JsonElement a : d.getAsJsonArray("albums")) {
            if (a.getAsJsonObject().get("cid").getAsString().equals(cid)) return a.getAsJsonObject();
        }
        return null;
    }

    /** The song's 12 strings; album_name comes from its category (cid), as the panel's join gives it. */
    private static Map<String, String> song(JsonObject d, JsonObject s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : SONG_FIELDS) m.put(k, s.get(k).getAsString());
        JsonObject a = album(d, s.get("cid").getAsString());
        m.put("album_name", a == null ? "" : a.get("album_name").getAsString());
        return m;
    }

    /** Orders by the column `order` names ("n.song_name", "c.album_year": the key after the dot), as `sort` says. */
    private static List<Map<String, String>> sorted(List<Map<String, String>> rows, Map<String, String> q) {
        String order = q.get("order");
        String key = order == null ? null : order.substring(order.indexOf('.') + 1);
        if (key == null || rows.isEmpty() || !rows.get(0).containsKey(key)) return rows;
        Comparator<Map<String, String>> byKey = Comparator.comparing(m -> m.get(key), String.CASE_INSENSITIVE_ORDER);
        rows.sort("desc".equalsIgnoreCase(q.get("sort")) ? byKey.reversed() : byKey);
        return rows;
    }

    private static void sendFile(HttpExchange ex, String name) throws IOException {
        File dir = uploadDir.getCanonicalFile();
        File file = new File(dir, name).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(dir.toPath())) {
            send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("mp3") ? "audio/mpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
