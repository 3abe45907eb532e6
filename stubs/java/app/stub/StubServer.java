package app.stub;

/*
 * StubServer: a stand-in for the Hejo app's server, which cannot be had. It answers the API the app
 * calls (see api.md: GET/POST /api?app=hejo&<action>) from its own data file, stubs/data.json,
 * computing each answer from the request (filter by category, pages of 30, search by title, key
 * check), and serves from the same host the media that its answers name: HLS playlists with generated
 * MPEG-TS segments for live channels, a generated .mp4 file per film and episode, and a tiny PNG for
 * any /img/ path. The `login` action is a plain stand-in for sign-in, not a real account service: it
 * compares against the users in the data file and hands out a fresh key kept in memory.
 *
 * Tests: StubServer s = StubServer.start(8089); ... s.requests(); s.lastForm("tvPlayer"); s.stop();
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {
    public static final int DEFAULT_PORT = 8089;
    public static final int PAGE_SIZE = 30;
    static final int SEGMENTS = 3, SEGMENT_SECONDS = 4, TS_PACKETS = 64;

    private static final Pattern PLAYLIST = Pattern.compile("/media/live/([A-Za-z0-9-]+)(_480|_360)?\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/media/live/([A-Za-z0-9-]+)(_480|_360)?_s(\\d+)\\.ts");
    private static final Pattern VIDEO = Pattern.compile("/media/vod/([A-Za-z0-9-]+)\\.mp4");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    private final String base;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();

    /** Starts on the given port (0 = any free one) with the data file stubs/data.json of the working dir. */
    public static StubServer start(int port) throws Exception {
        return start(port, Path.of("stubs", "data.json"));
    }

    public static StubServer start(int port, Path dataFile) throws Exception {
        return new StubServer(port, new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)));
    }

    private StubServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    /** Every request so far as "METHOD path?query", in arrival order. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** Query and form fields of the last /api request with this action (e.g. "tvPlayer"), or null. */
    public Map<String, String> lastForm(String action) { return lastForms.get(action); }

    public void clearRequests() {
        requests.clear();
        lastForms.clear();
    }

    /** Checks a user of the data file; returns a fresh login key, or null if refused. */
    public String login(String username, String password) throws Exception {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) return null;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
                String key = UUID.randomUUID().toString().replace("-", "");
                keys.add(key);
                return key;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            if (path.equals("/api")) {
                api(ex, query);
            } else if (path.startsWith("/media/")) {
                media(ex, path);
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png(path.hashCode()));
            } else {
                error(ex, 404, "not found: " + path);
            }
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String query) throws Exception {
        Map<String, String> p = parseForm(query);
        String action = null;
        for (String k : p.keySet()) {
            if (!k.equals("app") && !k.equals("page")) { action = k; break; }
        }
        p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (action == null) { error(ex, 400, "no action"); return; }
        lastForms.put(action, p);
        switch (action) {
            case "channelCategory": json(ex, 200, pickAll(list("channelCategories"), "category_name", "category_id")); break;
            case "channels": json(ex, 200, channels(p.get("category"))); break;
            case "epg": respond(ex, epg(p.get("channel_id")), "unknown channel_id"); break;
            case "tvPlayer":
                if (!keys.contains(p.getOrDefault("login_key", ""))) { error(ex, 403, "invalid login_key"); break; }
                respond(ex, find("channels", "channel_id", p.get("channel_id")) == null ? null
                        : media(base + "/media/live/" + p.get("channel_id") + ".m3u8"), "unknown channel_id");
                break;
            case "movieCategory": json(ex, 200, pickAll(list("movieCategories"), "name", "category_id")); break;
            case "movies": json(ex, 200, movies(p.get("category"), page(p))); break;
            case "series": json(ex, 200, series(page(p))); break;
            case "vodSearch": json(ex, 200, search(p.getOrDefault("search", ""))); break;
            case "episodes": respond(ex, episodes(p.get("series_id")), "unknown series_id"); break;
            case "vodPlayer": {
                if (!keys.contains(p.getOrDefault("login_key", ""))) { error(ex, 403, "invalid login_key"); break; }
                String id = p.containsKey("episode_id") ? p.get("episode_id") : p.get("movie_id");
                respond(ex, videoExists(id) ? media(base + "/media/vod/" + id + ".mp4") : null, "unknown movie_id/episode_id");
                break;
            }
            case "login": {
                String key = login(p.get("username"), p.get("password"));
                if (key == null) error(ex, 401, "wrong username or password");
                else json(ex, 200, new JSONObject().put("login_key", key));
                break;
            }
            default: error(ex, 400, "unknown action: " + action);
        }
    }

    // ---------------------------------------------------------------- API answers

    private JSONArray channels(String category) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject c : list("channels")) {
            if (category == null || category.isEmpty() || category.equals(c.getString("category"))) hits.add(c);
        }
        return pickAll(hits, "category", "name", "channel_id", "image");
    }

    private JSONArray epg(String channelId) throws Exception {
        JSONArray rows = channelId == null ? null : data.getJSONObject("epg").optJSONArray(channelId);
        if (rows == null) return null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.getJSONArray(i);
            out.put(new JSONObject().put("title", r.getString(0)).put("begin", r.getString(1)).put("end", r.getString(2)));
        }
        return out;
    }

    private JSONArray movies(String category, int page) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject m : list("movies")) {
            if (category == null || category.isEmpty() || contains(m.getJSONArray("category"), category)) hits.add(movie(m, false));
        }
        return page(hits, page);
    }

    private JSONArray series(int page) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject s : list("series")) all.add(series(s, false));
        return page(all, page);
    }

    private JSONArray search(String q) throws Exception {
        String needle = q.toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (JSONObject m : list("movies")) {
            if (m.getString("title").toLowerCase(Locale.ROOT).contains(needle)) out.put(movie(m, true));
        }
        for (JSONObject s : list("series")) {
            if (s.getString("title").toLowerCase(Locale.ROOT).contains(needle)) out.put(series(s, true));
        }
        return out;
    }

    private JSONArray episodes(String seriesId) throws Exception {
        JSONObject s = find("series", "series_id", seriesId);
        if (s == null) return null;
        return pickAll(objects(s.getJSONArray("episodes")), "title", "episode_id", "season_number", "episode_number");
    }

    /** A film as the page listing (key "category") or the search (keys "type", "categories") shows it. */
    private JSONObject movie(JSONObject m, boolean forSearch) throws Exception {
        JSONObject o = new JSONObject();
        if (forSearch) o.put("type", "movie").put("categories", m.getJSONArray("category"));
        else o.put("category", m.getJSONArray("category"));
        return o.put("title", m.getString("title")).put("description", m.getString("description"))
                .put("year", m.getString("year")).put("version", m.getString("version"))
                .put("movie_id", m.getString("movie_id")).put("image", absolute(m.getString("image")));
    }

    /** A series; "seasons" is the number of distinct seasons among its episodes. */
    private JSONObject series(JSONObject s, boolean forSearch) throws Exception {
        Set<String> seasons = new LinkedHashSet<>();
        for (JSONObject e : objects(s.getJSONArray("episodes"))) seasons.add(e.getString("season_number"));
        JSONObject o = new JSONObject();
        if (forSearch) o.put("type", "series").put("categories", s.getJSONArray("categories"));
        return o.put("title", s.getString("title")).put("description", s.getString("description"))
                .put("seasons", String.valueOf(seasons.size())).put("series_id", s.getString("series_id"))
                .put("image", absolute(s.getString("image")));
    }

    private boolean videoExists(String id) throws Exception {
        if (id == null) return false;
        if (find("movies", "movie_id", id) != null) return true;
        for (JSONObject s : list("series")) {
            for (JSONObject e : objects(s.getJSONArray("episodes"))) if (e.getString("episode_id").equals(id)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- media

    private void media(HttpExchange ex, String path) throws Exception {
        Matcher m;
        if ((m = PLAYLIST.matcher(path)).matches() && find("channels", "channel_id", m.group(1)) != null) {
            String prefix = m.group(1) + (m.group(2) == null ? "" : m.group(2));
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(prefix).append("_s").append(i).append(".ts\n");
            send(ex, 200, "application/vnd.apple.mpegurl", sb.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII));
        } else if ((m = SEGMENT.matcher(path)).matches() && find("channels", "channel_id", m.group(1)) != null
                && Integer.parseInt(m.group(3)) < SEGMENTS) {
            send(ex, 200, "video/mp2t", transportStream(path.hashCode()));
        } else if ((m = VIDEO.matcher(path)).matches() && videoExists(m.group(1))) {
            send(ex, 200, "video/mp4", video(m.group(1)));
        } else {
            error(ex, 404, "no media at " + path);
        }
    }

    /** Null packets (PID 0x1FFF) of 188 bytes, each starting 0x47, with a payload derived from the seed. */
    static byte[] transportStream(int seed) {
        byte[] fill = pattern(seed, TS_PACKETS * 184);
        ByteBuffer b = ByteBuffer.allocate(TS_PACKETS * 188);
        for (int i = 0; i < TS_PACKETS; i++) {
            b.put((byte) 0x47).put((byte) 0x1F).put((byte) 0xFF).put((byte) (0x10 | (i & 0x0F))).put(fill, i * 184, 184);
        }
        return b.array();
    }

    /** An 'ftyp' box and a 'free' box of bytes derived from the id: 30 to 60 KB, the same every time. */
    static byte[] video(String id) {
        int size = 30_000 + Math.floorMod(id.hashCode() * 7919, 30_000);
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(size - 24).put("free".getBytes(StandardCharsets.US_ASCII)).put(pattern(id.hashCode(), size - 32));
        return b.array();
    }

    /** Deterministic bytes (a linear congruential sequence) from a seed. */
    static byte[] pattern(int seed, int n) {
        byte[] out = new byte[n];
        long x = seed & 0xFFFFFFFFL;
        for (int i = 0; i < n; i++) {
            x = (x * 6364136223846793005L + 1442695040888963407L);
            out[i] = (byte) (x >>> 56);
        }
        return out;
    }

    /** A 1x1 PNG whose colour is derived from the seed. */
    static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            z.write(new byte[] {0, (byte) (seed >> 16), (byte) (seed >> 8), (byte) seed});
        }
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        o.write(ByteBuffer.allocate(4).putInt(body.length).array());
        o.write(t);
        o.write(body);
        o.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    private List<JSONObject> list(String name) throws Exception {
        return objects(data.getJSONArray(name));
    }

    private static List<JSONObject> objects(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** The named fields of each object, in that order (the fields the app reads). */
    private static JSONArray pickAll(List<JSONObject> objects, String... fields) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject src : objects) {
            JSONObject o = new JSONObject();
            for (String f : fields) o.put(f, src.get(f));
            out.put(o);
        }
        return out;
    }

    private JSONObject find(String list, String idField, String id) throws Exception {
        for (JSONObject o : list(list)) if (o.getString(idField).equals(id)) return o;
        return null;
    }

    private static boolean contains(JSONArray a, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(value)) return true;
        return false;
    }

    private static int page(Map<String, String> p) {
        try {
            return Integer.parseInt(p.getOrDefault("page", "1").trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static JSONArray page(List<JSONObject> all, int page) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (page - 1) * PAGE_SIZE); page >= 1 && i < Math.min(all.size(), page * PAGE_SIZE); i++) out.put(all.get(i));
        return out;
    }

    /** Data images are paths on this host ("/img/..."); they are answered as full URLs. */
    private String absolute(String image) {
        return image.startsWith("/") ? base + image : image;
    }

    private static JSONObject media(String url) throws Exception {
        return new JSONObject().put("media", url);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void respond(HttpExchange ex, Object answer, String notFound) throws Exception {
        if (answer == null) error(ex, 404, notFound);
        else json(ex, 200, answer);
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        Map<String, String> m = new HashMap<>();
        m.put("error", message);
        json(ex, code, new JSONObject(m));
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        StringBuilder ascii = new StringBuilder(); // beyond ASCII as JSON escapes, which an ISO-8859-1 reader keeps intact
        body.toString().chars().forEach(c -> ascii.append(c < 128 ? String.valueOf((char) c) : String.format("\\u%04x", c)));
        send(ex, code, "application/json; charset=utf-8", ascii.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends with Content-Length; honours "Range: bytes=a-[b]" on a 200 answer and HEAD requests. */
    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        int from = 0, to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (code == 200 && m != null && m.matches() && Long.parseLong(m.group(1)) < body.length) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = (int) Math.min(to, Long.parseLong(m.group(2)));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = Math.max(0, to - from + 1);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, length);
        }
    }

    /** Runs the stub by hand: java app.stub.StubServer [port] [data file]; stops on Ctrl-C. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println("Hejo stub server at " + s.baseUrl() + "/api?app=hejo (data: stubs/data.json)");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
