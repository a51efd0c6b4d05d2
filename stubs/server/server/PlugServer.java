// Replacement of the app's server: answers the form POSTs to AppController.FunctionsURL (base URL + "functions")
// and serves the song, cover, profile picture and update files, keeping its state in memory while it runs.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PlugServer {
    private static final String[] USER_KEYS = {"uid", "uname", "email", "created_at", "adfree", "temp_password",
            "banned", "force_logout", "logout_reason", "app_version", "stop_download", "stop_stream", "purchase_date",
            "user_flag"};
    private static final Set<String> FLAGS = Set.of("adfree", "temp_password", "banned", "force_logout",
            "stop_download", "stop_stream", "user_flag");
    private static final String[] TYPE_NAMES = {"", "Songs", "Albums", "Artists"};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path files;
    private final JsonObject data;
    private final List<JsonObject> users = new ArrayList<>(), playlists = new ArrayList<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final String startedAt = now();
    private int nextId = 1, nextRow = 1;

    /** Starts the server on the given port (0 = any free port), reading stubs/server (or -Dplug.data). */
    public static PlugServer start(int port) throws IOException {
        return new PlugServer(port, Paths.get(System.getProperty("plug.data", "stubs/server")));
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("plug.port", "8080"));
        System.out.println("Server replacement running at " + start(port).baseUrl());
    }

    private PlugServer(int port, Path dir) throws IOException {
        files = dir.resolve("files").toAbsolutePath().normalize();
        data = new JsonParser().parse(Files.readString(dir.resolve("catalogue.json"))).getAsJsonObject();
        if (data.has("users")) for (JsonElement u : data.getAsJsonArray("users")) addUser(u.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/functions", this::functions);
        http.createContext("/", this::file);
        http.setExecutor(pool);
        http.start();
    }

    /** http://localhost:PORT/ ; AppController.FunctionsURL is this + "functions". */
    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** For tests: the stored user (with password) of this email, or null. */
    public synchronized JsonObject user(String email) {
        return find(users, "email", email);
    }

    /** For tests: the requests stored under rqt, fbk or storetoken. */
    public synchronized List<Map<String, String>> records(String tag) {
        return records.getOrDefault(tag, List.of());
    }

    /** For tests: adds an entry, given as JSON, to a list of the data file (albums, songs, ...). */
    public synchronized void add(String list, String json) {
        data.getAsJsonArray(list).add(new JsonParser().parse(json));
    }

    /** For tests: changes a setting of the data file (app_version, notification_banner, ...). */
    public synchronized void set(String key, String value) {
        data.addProperty(key, value);
    }

    private void functions(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        JsonObject r;
        try {
            Map<String, String> p = form(body);
            if (ex.getRequestURI().getRawQuery() != null) p.putAll(form(ex.getRequestURI().getRawQuery()));
            synchronized (this) {
                r = answer(p.getOrDefault("tag", ""), p, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            }
        } catch (RuntimeException e) {
            r = fail("1", "Bad request: " + e);
        }
        byte[] b = r.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private JsonObject answer(String tag, Map<String, String> p, String base) {
        Function<String, String> q = k -> p.getOrDefault(k, "");
        String who = q.apply("uid").isEmpty() ? q.apply("user_id") : q.apply("uid");
        JsonObject u = !who.isEmpty() ? find(users, "uid", who)
                : find(users, "email", q.apply(tag.equals("forpass") ? "forgotpassword" : "email"));
        JsonObject pl = find(playlists, "id", q.apply("playlist_id"));
        if (pl != null && !q.apply("user_id").isEmpty() && !pl.get("user_id").getAsString().equals(q.apply("user_id"))) pl = null;
        int type = pl != null ? pl.get("playlist_type_id").getAsInt() : 0;
        switch (tag) {
            case "getapi":
                return ok("api", obj("base_download_url", base + "download/", "update_url", base + "download/ThePlug.apk",
                        "base_songs_url", base + "songs/", "base_album_image_url", base + "covers/",
                        "no_image_url", base + "covers/no_image.png", "base_profile_pic_url", base + "profile/",
                        "search_song_url", base + "functions", "video_demo_url", base + "download/", "updated_at", startedAt));
            case "theplugupdate":
                return ok("update", obj("app_version", data.get("app_version").getAsString()));
            case "applaunchcount":
                count(tag);
                String sync = list("albums").stream().map(a -> a.get("added").getAsString()).max(String::compareTo).orElse("");
                return ok(tag, obj("sync_date", sync.substring(0, Math.min(10, sync.length())),
                        "delete_sqlite", data.get("delete_sqlite").getAsString()));
            case "notification_banner":
                return ok("notification", obj("notification_banner", data.get("notification_banner").getAsString()));
            case "notification_footer":
                return ok("notification", obj("notification_controller", data.get("notification_controller").getAsString()));
            case "streamcount":
                count(tag);
                return ok();
            case "userstreamcount":
                count(tag + ":" + q.apply("email"));
                return ok();
            case "storetoken": case "rqt": case "fbk":
                records.computeIfAbsent(tag, k -> new ArrayList<>()).add(new HashMap<>(p));
                return ok();
            case "register":
                if (u != null) return fail("1", "User already exists with " + q.apply("email"));
                return ok("user", userJson(addUser(obj("uname", q.apply("uname"), "email", q.apply("email"),
                        "password", q.apply("password"), "app_version", q.apply("version")))));
        }
        if (tag.matches("login|getdetails|lastlogin|forpass|chgpass|edituser|editusername|editemail|addadfree|removeadfree")) {
            if (u == null || tag.equals("login") && !u.get("password").getAsString().equals(q.apply("password")))
                return fail("1", tag.equals("login") ? "Incorrect email or password" : "User not found");
            switch (tag) {
                case "lastlogin":
                    put(u, "app_version", q.apply("version"), "device_id", q.apply("device_id"), "last_login", now());
                    return ok();
                case "forpass":
                    String temp = String.format("%08d", new Random().nextInt(100_000_000));
                    put(u, "password", temp, "temp_password", "1");
                    System.out.println("Temporary password for " + u.get("email").getAsString() + ": " + temp);
                    return ok();
                case "chgpass":
                    put(u, "password", q.apply("newpas"), "temp_password", "0");
                    return ok();
                case "edituser": case "editusername": case "editemail":
                    JsonObject other = find(users, "email", q.apply("email"));
                    if (other != null && other != u) return fail("1", "Email already in use");
                    if (!tag.equals("editemail")) put(u, "uname", q.apply("uname"));
                    if (!tag.equals("editusername")) put(u, "email", q.apply("email"));
                    break;
                case "addadfree":
                    put(u, "adfree", "1", "purchase_date", LocalDate.now().toString());
                    break;
                case "removeadfree":
                    put(u, "adfree", "0");
                    break;
            }
            return ok("user", userJson(u));
        }
        switch (tag) {
            case "getalbums": // newest first, as the app's album cache keeps them
                List<JsonObject> albums = list("albums");
                albums.sort(Comparator.comparing((JsonObject a) -> a.get("added").getAsString()).reversed());
                return ok("albums", arr(albums, (a, i) -> albumJson(a, null, null)));
            case "getartists":
                List<JsonObject> artists = list("artists");
                artists.sort(Comparator.comparing(a -> a.get("artist_name").getAsString()));
                return ok("artists", arr(artists, (a, i) -> a));
            case "getartistalbums":
                return ok("albums", arr(where("albums", "artist_id", q.apply("artist_id")), (a, i) -> albumJson(a, null, null)));
            case "getalbumsongsfav":
                List<JsonObject> songs = where("songs", "album_id", q.apply("album_id"));
                songs.sort(Comparator.comparing(s -> s.get("num").getAsInt()));
                return ok("songs", arr(songs, (s, i) -> songJson(s, i, null, null)));
            case "searchsong":
                JsonArray found = new JsonArray();
                for (JsonObject s : list("songs")) {
                    JsonObject o = songJson(s, found.size(), null, null);
                    if ((o.get("name").getAsString() + "\n" + o.get("artist_name").getAsString() + "\n"
                            + o.get("album_name").getAsString()).toLowerCase().contains(q.apply("keyword").toLowerCase())) found.add(o);
                }
                return ok("songs", found);
            case "getfavsongs":
                JsonArray fav = new JsonArray();
                for (JsonObject l : playlists)
                    if (l.get("user_id").getAsString().equals(q.apply("fav_user_id")) && l.get("playlist_type_id").getAsInt() == 1)
                        for (JsonElement it : l.getAsJsonArray("items"))
                            fav.add(songJson(find(list("songs"), "id", String.valueOf(id(it))), fav.size(), l, it.getAsJsonObject()));
                return ok("songs", fav);
            case "getplaylists": case "getplayliststypeid":
                List<JsonObject> mine = playlists.stream().filter(l -> l.get("user_id").getAsString().equals(q.apply("user_id"))
                        && (tag.equals("getplaylists") || l.get("playlist_type_id").getAsString().equals(q.apply("playlist_type_id"))))
                        .collect(Collectors.toList());
                if (mine.isEmpty() && tag.equals("getplaylists")) return fail("1", "No playlists");
                return ok("playlists", arr(mine, (l, i) -> playlistJson(l)));
            case "createnewplaylist":
                type = Integer.parseInt(q.apply("playlist_type_id"));
                if (find(users, "uid", q.apply("user_id")) == null || q.apply("playlist_name").isBlank() || type < 1 || type > 3)
                    return fail("1", "Playlist not created");
                pl = obj("id", nextId++, "playlist_name", q.apply("playlist_name"), "playlist_type_id", type,
                        "user_id", q.apply("user_id"), "item_count", 0, "created_at", now(), "updated_at", now(),
                        "playlist_type_name", TYPE_NAMES[type]);
                pl.add("items", new JsonArray());
                playlists.add(pl);
                return ok("playlist", playlistJson(pl));
        }
        if (!tag.matches("editplaylist|deleteplaylist|updateplaylistcount|addtoplaylist|deletefromplaylist|getsongsplaylist|getuserplaylistalbums"))
            return fail("1", "Unknown tag " + tag);
        if (pl == null) return fail(tag.equals("addtoplaylist") ? "2" : "1", "Playlist not found");
        JsonArray items = pl.getAsJsonArray("items");
        JsonElement item = null;
        for (JsonElement it : items) if (String.valueOf(id(it)).equals(q.apply("id"))) item = it;
        switch (tag) {
            case "editplaylist":
                put(pl, "playlist_name", q.apply("playlist_name"), "updated_at", now());
                return ok("playlist", playlistJson(pl));
            case "deleteplaylist":
                playlists.remove(pl);
                return ok();
            case "updateplaylistcount":
                put(pl, "item_count", Integer.parseInt(q.apply("song_list_total")));
                return ok();
            case "addtoplaylist":
                if (item != null) return fail("1", "Already in playlist");
                if (find(list(type == 1 ? "songs" : type == 2 ? "albums" : "artists"), type == 3 ? "artist_id" : "id", q.apply("id")) == null)
                    return fail("2", "No such item");
                items.add(obj("row", nextRow++, "id", Integer.parseInt(q.apply("id")), "created_at", now()));
                put(pl, "item_count", pl.get("item_count").getAsInt() + 1, "updated_at", now());
                return ok();
            case "deletefromplaylist":
                if (item == null) return fail("1", "Not in playlist");
                items.remove(item);
                put(pl, "item_count", Math.max(0, pl.get("item_count").getAsInt() - 1), "updated_at", now());
                return ok();
            default: // getsongsplaylist, getuserplaylistalbums
                if (items.size() == 0) return fail("1", "Playlist is empty");
                JsonArray out = new JsonArray();
                for (JsonElement it : items)
                    out.add(tag.equals("getsongsplaylist") ? songJson(find(list("songs"), "id", String.valueOf(id(it))), out.size(), pl, it.getAsJsonObject())
                            : albumJson(find(list("albums"), "id", String.valueOf(id(it))), pl, it.getAsJsonObject()));
                return ok(tag.equals("getsongsplaylist") ? "songs" : "albums", out);
        }
    }

    private JsonObject songJson(JsonObject s, int position, JsonObject pl, JsonObject item) {
        JsonObject a = find(list("albums"), "id", s.get("album_id").getAsString()), o = s.deepCopy();
        JsonObject al = albumJson(a, null, null);
        for (String k : new String[]{"artist_id", "artist_name", "genre_name", "album_name", "album_file", "year", "album_length", "ndisc"})
            o.add(k, al.get(k));
        put(o, "album_image", a.get("image").getAsString(), "position", position, "song_id", s.get("id").getAsInt(),
                "created_at", item != null ? item.get("created_at").getAsString() : a.get("added").getAsString(),
                "playlist_songs_id", item != null ? item.get("row").getAsInt() : 0, "playlist_user_id", holders(1, s.get("id").getAsInt()),
                "playlist_id", pl != null ? pl.get("id").getAsInt() : 0, "playlist_name", pl != null ? pl.get("playlist_name").getAsString() : "",
                "item_count", pl != null ? pl.get("item_count").getAsInt() : 0);
        return o;
    }

    private JsonObject albumJson(JsonObject a, JsonObject pl, JsonObject item) {
        JsonObject o = a.deepCopy();
        int id = a.get("id").getAsInt();
        put(o, "artist_name", find(list("artists"), "artist_id", a.get("artist_id").getAsString()).get("artist_name").getAsString(),
                "album_length", where("songs", "album_id", String.valueOf(id)).stream().mapToInt(s -> s.get("length").getAsInt()).sum(),
                "playlist_user_id", holders(2, id), "playlist_albums_id", item != null ? item.get("row").getAsInt() : 0,
                "playlist_id", pl != null ? pl.get("id").getAsInt() : 0,
                "created_at", item != null ? item.get("created_at").getAsString() : a.get("added").getAsString(),
                "playlist_album_user_id", pl != null ? pl.get("user_id").getAsString() : "",
                "playlist_name", pl != null ? pl.get("playlist_name").getAsString() : "",
                "playlist_type_id", pl != null ? 2 : 0, "playlist_created_at", pl != null ? pl.get("created_at").getAsString() : "",
                "playlist_updated_at", pl != null ? pl.get("updated_at").getAsString() : "");
        return o;
    }

    private JsonObject playlistJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("items");
        return o;
    }

    /** Comma-separated ids of the users whose playlists of this type hold the item. */
    private String holders(int type, int id) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject p : playlists)
            if (p.get("playlist_type_id").getAsInt() == type)
                for (JsonElement it : p.getAsJsonArray("items")) if (id(it) == id) ids.add(p.get("user_id").getAsString());
        return String.join(",", ids);
    }

    private JsonObject addUser(JsonObject given) {
        JsonObject u = obj("uid", String.format("u%05d", users.size() + 1), "created_at", now(), "password", "");
        for (String k : USER_KEYS) if (!u.has(k)) u.addProperty(k, FLAGS.contains(k) ? "0" : "");
        given.entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        users.add(u);
        return u;
    }

    private static JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : USER_KEYS) o.add(k, u.get(k));
        return o;
    }

    private void count(String key) {
        counts.merge(key, 1, Integer::sum);
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    private List<JsonObject> where(String key, String field, String value) {
        return list(key).stream().filter(o -> o.get(field).getAsString().equals(value)).collect(Collectors.toList());
    }

    private static JsonObject find(List<JsonObject> l, String field, String value) {
        for (JsonObject o : l) if (o.get(field).getAsString().equalsIgnoreCase(value)) return o;
        return null;
    }

    private static int id(JsonElement item) {
        return item.getAsJsonObject().get("id").getAsInt();
    }

    private static <T> JsonArray arr(List<T> l, java.util.function.BiFunction<T, Integer, JsonObject> f) {
        JsonArray a = new JsonArray();
        for (T t : l) a.add(f.apply(t, a.size()));
        return a;
    }

    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        return o;
    }

    private static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    private static JsonObject ok() {
        return obj("success", "1", "error", "0");
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    private static JsonObject fail(String error, String message) {
        return obj("success", "0", "error", error, "error_msg", message);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            if (!kv.isEmpty()) m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return m;
    }

    /** Files under stubs/server/files: songs/, covers/, profile/, download/; HEAD and Range aware. */
    private void file(HttpExchange ex) throws IOException {
        Path f = files.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] b = Files.readAllBytes(f);
        int from = 0, to = b.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, b.length - Integer.parseInt(r[1]));
            else {
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        String type = Files.probeContentType(f);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, to - from + 1);
            ex.getResponseBody().write(b, from, to - from + 1);
        }
        ex.close();
    }
}
