// Stand-in of the app's HTTP API server, for tests and for the start command
// (main: `java apiserver.ApiServer [port]`, run from the project root).
// It keeps real state, seeded from stubs/server/seed.json, and computes every answer from it.
// Seeded user: persid "1001", password "geheim123"; the app sends its salted SHA-256 (AppUtils.sha256WithSalt)
// and the seed holds only the SHA-256 of that.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final String SEED = "stubs/server/seed.json";
    public static final int PAGE = 10;

    /** Live state (the seed object, mutated by requests). Synchronize on it when changing it while serving. */
    public final JSONObject state;
    /** Every parsed request body, in arrival order. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    /** Starts on the given port (0 = a free port). */
    private ApiServer(int port) throws IOException {
        try {
            state = new JSONObject(Files.readString(Path.of(SEED), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad seed " + SEED, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start() throws IOException {
        return new ApiServer(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if ("GET".equals(ex.getRequestMethod())) {
                sendUrlFile(ex);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !"/api".equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "{\"status\":{\"code\":\"ERROR\",\"msg\":\"not found\"}}");
                return;
            }
            JSONObject req;
            try {
                req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 400, "{\"status\":{\"code\":\"ERROR\",\"msg\":\"malformed JSON\"}}");
                return;
            }
            requests.add(req);
            String body;
            try {
                synchronized (state) {
                    body = answer(req, ex.getRequestHeaders().getFirst("User-Agent")).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "{\"status\":{\"code\":\"ERROR\",\"msg\":\"server error\"}}");
                return;
            }
            send(ex, 200, body);
        }
    }

    /** A plain GET of a url file's path answers with its data and mimetype (the viewers download from here). */
    private void sendUrlFile(HttpExchange ex) throws IOException {
        JSONObject file = null;
        synchronized (state) {
            try {
                for (JSONObject f : list(state.optJSONArray("urlfiles")))
                    if (f.optString("url").equals(ex.getRequestURI().getPath())) file = f;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        if (file == null) {
            send(ex, 404, "{\"status\":{\"code\":\"ERROR\",\"msg\":\"not found\"}}");
            return;
        }
        byte[] b = java.util.Base64.getMimeDecoder().decode(file.optString("rawdata"));
        ex.getResponseHeaders().set("Content-Type", file.optString("mimetype"));
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ---- API ----

    private JSONObject answer(JSONObject req, String userAgent) throws Exception {
        if ("pwd".equals(req.optString("set"))) return setPwd(req);
        if ("newregistration".equals(req.optString("set")))
            return newregistration(req, userAgent);
        JSONObject user = state.getJSONObject("users").optJSONObject(req.optString("persid"));
        if (user == null || !signedOn(user, req.optString("deviceid")) && !hex("SHA-256", req.optString("pwd")).equals(user.optString("pwdhash")))
            return status("PWD", "Passwort erforderlich");
        if (!user.optString("newpwd").isEmpty())
            return status("NEWPWD", "Neues Passwort erforderlich").put("registrationcode", user.optString("newpwd"));
        JSONObject res = status("OK", "OK");
        if ("like".equals(req.optString("set"))) return like(req, user, res);
        if ("bookmark".equals(req.optString("set"))) return bookmark(req, user, res);
        if ("removedevice".equals(req.optString("set"))) return removeDevice(req, user, res);
        if ("gcmregistrationid".equals(req.optString("set"))) return gcmRegistrationId(req, user, res);
        switch (req.optString("get")) {
            case "profile": return profile(req, user, userAgent, res);
            case "menu": return menu(req, user, res);
            case "likes": return likes(req, user, res);
            case "urlfiles": return urlfiles(req, res);
            case "data": return data(req, user, res);
            case "Articles": return articles(req, res);
            case "chkpwd": return res;
            case "alluserdevices": return devices(user, res);
            case "regCode": return regCode(req, res);
            default: return status("ERROR", "unknown request");
        }
    }

    /**
     * Registers a device for a person: the person is the one a registration code (regcodes) was
     * given to, or, with an id_token from the sign-in service, its subject; such a device then
     * signs its requests on without a password. PWD when the person has a password, NEWPWD when
     * one is to be set, NOK for an unknown code or person.
     */
    private JSONObject newregistration(JSONObject req, String userAgent) throws Exception {
        String persid = req.optString("persid");
        String person = req.has("id_token") ? claims(req.getString("id_token")).optString("sub")
                : state.getJSONObject("regcodes").optString(req.optString("registrationcode"));
        JSONObject user = state.getJSONObject("users").optJSONObject(persid);
        if (person.isEmpty() || !person.equals(persid) || user == null)
            return status("NOK", "Registrierungscode oder Personalnummer unbekannt");
        JSONObject dev = device(user, req.optString("deviceid")).put("useragent", userAgent == null ? "" : userAgent);
        for (String k : new String[] {"devicetype", "osversion", "appversion"})
            dev.put(k, req.optString(k));
        dev.put("signedon", req.has("id_token"));
        return user.optString("pwdhash").isEmpty() ? status("NEWPWD", "Bitte legen Sie ein Passwort fest") : status("PWD", "Registrierung erfolgreich");
    }

    /** The first password when none is set or a new one is asked for, else only with the right old one. */
    private JSONObject setPwd(JSONObject req) throws Exception {
        JSONObject user = state.getJSONObject("users").optJSONObject(req.optString("persid"));
        if (user == null) return status("NOK", "Unbekannte Personalnummer");
        boolean first = user.optString("pwdhash").isEmpty() || !user.optString("newpwd").isEmpty();
        if (!first && !hex("SHA-256", req.optString("oldpwd")).equals(user.optString("pwdhash")))
            return status("NOK", "Das alte Passwort ist falsch");
        if (req.optString("newpwd").isEmpty()) return status("NOK", "Kein neues Passwort");
        user.put("pwdhash", hex("SHA-256", req.optString("newpwd")));
        user.remove("newpwd");
        return status("OK", "Passwort gesetzt");
    }

    private JSONObject devices(JSONObject user, JSONObject res) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject devices = user.optJSONObject("devices");
        for (String id : keys(devices)) {
            JSONObject d = devices.getJSONObject(id);
            JSONObject e = new JSONObject().put("deviceid", id).put("devicetype", d.optString("devicetype"));
            if (d.has("extrainfo")) e.put("extrainfo", d.getString("extrainfo"));
            list.put(e);
        }
        return res.put("devices", list).put("maxdevices", user.optInt("maxdevices", 1));
    }

    private JSONObject removeDevice(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        JSONObject devices = user.optJSONObject("devices");
        if (devices == null || devices.remove(req.optString("devicetoremove")) == null)
            return status("NOK", "Gerät nicht gefunden");
        return res;
    }

    /** A new 12-character registration code for this person; newregistration accepts it. */
    private JSONObject regCode(JSONObject req, JSONObject res) throws Exception {
        JSONObject codes = state.getJSONObject("regcodes");
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        while (code.length() < 12) code.append(chars.charAt(random.nextInt(chars.length())));
        codes.put(code.toString(), req.optString("persid"));
        return res.put("registrationcode", code.toString());
    }

    private JSONObject profile(JSONObject req, JSONObject user, String userAgent, JSONObject res) throws Exception {
        JSONObject dev = device(user, req.optString("deviceid"));
        for (String k : new String[] {"fcmtoken", "devicetype", "appversion"})
            dev.put(k, req.optString(k));
        dev.put("useragent", userAgent == null ? "" : userAgent);
        return res.put("profile", user.getJSONObject("profile"));
    }

    /** set=gcmregistrationid: the push token of that person's device. */
    private JSONObject gcmRegistrationId(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        device(user, req.optString("deviceid")).put("fcmtoken", req.optString("gcmregistrationid"));
        return res;
    }

    private JSONObject menu(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        JSONArray menu = new JSONArray(list(state.optJSONArray("menu")));
        // The person's bookmarks are bottom bar entries (parent -3) with id 1000000 + article id.
        JSONObject bookmarks = user.optJSONObject("bookmarks");
        for (String id : keys(bookmarks)) {
            JSONObject article = article(Integer.parseInt(id));
            menu.put(new JSONObject().put("id", 1000000 + Integer.parseInt(id)).put("parent_menu_id", -3)
                    .put("title", article == null ? "" : article.optString("title")).put("picture", "")
                    .put("sortorder", 100).put("updated", bookmarks.getString(id)));
        }
        TreeMap<Integer, String> byId = new TreeMap<>();
        for (JSONObject row : list(menu)) byId.put(row.getInt("id"), row.optString("updated"));
        String hash = hex("MD5", String.join(",", byId.values()));
        String clientHash = req.optString("hash");
        boolean same = clientHash.equals(hash) || (menu.length() == 0 && clientHash.isEmpty());
        return same ? res : res.put("menu", menu);
    }

    private JSONObject urlfiles(JSONObject req, JSONObject res) throws Exception {
        Map<String, String> have = map(req.optJSONObject("urlfiles"));
        JSONArray files = new JSONArray();
        Map<String, String> server = new TreeMap<>();
        for (JSONObject f : list(state.optJSONArray("urlfiles"))) {
            String id = String.valueOf(f.getInt("id"));
            server.put(id, f.optString("updated"));
            if (!f.optString("updated").equals(have.get(id))) files.put(f);
        }
        JSONArray delete = new JSONArray();
        for (String id : have.keySet())
            if (!server.containsKey(id)) delete.put(new JSONObject().put("id", Integer.parseInt(id)));
        return res.put("delete", delete).put("files", files);
    }

    private JSONObject data(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        JSONObject data = user.optJSONObject("data");
        if (data == null) data = new JSONObject();
        JSONArray values = new JSONArray();
        if (req.has("userData")) {
            Map<String, String> have = map(req.optJSONObject("userData"));
            for (String name : keys(data)) {
                JSONObject e = data.getJSONObject(name);
                if (!e.optString("updated").equals(have.get(name))) values.put(value(name, e));
            }
            for (String name : have.keySet())
                if (!data.has(name)) values.put(value(name, null));
        } else {
            String name = req.optString("valuename");
            values.put(value(name, data.optJSONObject(name)));
        }
        return res.put("values", values);
    }

    private JSONObject articles(JSONObject req, JSONObject res) throws Exception {
        Map<String, String> have = map(req.optJSONObject("articles"));
        TreeMap<Integer, JSONObject> server = new TreeMap<>();
        for (JSONObject a : list(state.optJSONArray("articles"))) server.put(a.getInt("id"), a);
        JSONArray page = new JSONArray();
        int pending = 0;
        for (Map.Entry<Integer, JSONObject> e : server.entrySet()) {
            if (e.getValue().optString("updated").equals(have.get(String.valueOf(e.getKey())))) continue;
            if (pending++ < PAGE) page.put(e.getValue());
        }
        TreeMap<Integer, Boolean> gone = new TreeMap<>();
        for (String id : have.keySet()) {
            int n = Integer.parseInt(id.trim());
            if (!server.containsKey(n)) gone.put(n, true);
        }
        res.put("Articles", page).put("articlecountcount", pending);
        if (!gone.isEmpty()) res.put("deleteArticles", new JSONArray(new ArrayList<>(gone.keySet())));
        return res;
    }

    /** The likes of an article are the persons whose profile lists it in "likes". */
    private JSONObject likes(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        String id = String.valueOf(req.optLong("article_id"));
        int count = 0;
        JSONObject users = state.getJSONObject("users");
        for (String persid : keys(users))
            if (likedBy(users.getJSONObject(persid), id)) count++;
        return res.put("cnt", String.valueOf(count)).put("state", likedBy(user, id));
    }

    /** One like per person and article; a second one is refused. */
    private JSONObject like(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        String id = String.valueOf(req.optLong("article_id"));
        if (article(req.optLong("article_id")) == null)
            return status("ERROR", "Diesen Inhalt gibt es nicht.");
        if (likedBy(user, id))
            return status("ERROR", "Sie haben diesen Inhalt bereits mit \"Gefällt mir\" markiert.");
        JSONObject profile = user.getJSONObject("profile");
        String likes = profile.optString("likes");
        profile.put("likes", likes.isEmpty() ? id : likes + "," + id);
        return likes(req, user, res);
    }

    /** Toggles the person's bookmark of an article; "state" tells whether it is set now. */
    private JSONObject bookmark(JSONObject req, JSONObject user, JSONObject res) throws Exception {
        String id = String.valueOf(req.optLong("article_id"));
        if (article(req.optLong("article_id")) == null)
            return status("ERROR", "Diesen Inhalt gibt es nicht.");
        JSONObject bookmarks = user.optJSONObject("bookmarks");
        if (bookmarks == null) user.put("bookmarks", bookmarks = new JSONObject());
        boolean set = bookmarks.remove(id) == null;
        if (set) bookmarks.put(id, java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return res.put("state", set);
    }

    private static boolean likedBy(JSONObject user, String id) throws Exception {
        return List.of(user.getJSONObject("profile").optString("likes").split(",")).contains(id);
    }

    /** The person's device of that id, added when new. */
    private static JSONObject device(JSONObject user, String id) throws Exception {
        JSONObject devices = user.optJSONObject("devices");
        if (devices == null) user.put("devices", devices = new JSONObject());
        JSONObject dev = devices.optJSONObject(id);
        if (dev == null) devices.put(id, dev = new JSONObject());
        return dev;
    }

    /** Whether the person's device of that id registered through the sign-in service. */
    private static boolean signedOn(JSONObject user, String deviceid) {
        JSONObject devices = user.optJSONObject("devices");
        JSONObject dev = devices == null ? null : devices.optJSONObject(deviceid);
        return dev != null && dev.optBoolean("signedon");
    }

    private JSONObject article(long id) throws Exception {
        for (JSONObject a : list(state.optJSONArray("articles")))
            if (a.optLong("id") == id) return a;
        return null;
    }

    // ---- helpers ----

    /** The payload of a JWT (its signature is the sign-in service's business, not checked here). */
    private static JSONObject claims(String jwt) throws Exception {
        String[] parts = jwt.split("\\.");
        return new JSONObject(new String(java.util.Base64.getUrlDecoder().decode(parts.length > 1 ? parts[1] : ""), StandardCharsets.UTF_8));
    }

    private static JSONObject status(String code, String msg) throws Exception {
        return new JSONObject().put("status", new JSONObject().put("code", code).put("msg", msg));
    }

    private static JSONObject value(String name, JSONObject entry) throws Exception {
        return new JSONObject().put("name", name)
                .put("value", entry == null ? JSONObject.NULL : entry.opt("value"))
                .put("updated", entry == null ? "" : entry.optString("updated"));
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o != null) for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    /** A JSON object of strings ({"id": "updated"}) as a map; null gives an empty map. */
    private static Map<String, String> map(JSONObject o) {
        Map<String, String> out = new TreeMap<>();
        for (String k : keys(o)) out.put(k, o.optString(k));
        return out;
    }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static String hex(String algorithm, String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
