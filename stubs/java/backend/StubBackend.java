/*
 * Stand-in for the vendor's servers that the app calls (division meta, file lists and files, login,
 * notification categories, statistics, device tokens, forms) and for Google's geocoding API, none
 * of which can be had here. One HTTPS server on port 443 of the given address answers every host
 * name that the app's URLs use; the JVM's jdk.net.hosts.file points those names at it, and the trust
 * store written at start lets the app trust its self-signed certificate. Written from the app's
 * callers; every reply is computed from the data files in the data folder (re-read on each request,
 * so a person can edit them while it runs) and from the state that it keeps while it runs.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubBackend {
    /** The host names of the app's URLs: the certificate names each of them. */
    static final String[] HOSTS = {"projects.example", "projects.vendor.example", "api.example",
            "stats.example", "notify.example", "login-service.example", "portal.example",
            "maps.googleapis.com"};
    /** Password of the key store and of the trust store that -Djavax.net.ssl.trustStore names. */
    public static final String STORE_PASSWORD = "changeit";
    static final Path TARGET = Paths.get("target");
    /** Folders of the data folder that are served as files; the rest (users, places) is not. */
    static final String[] SERVED = {"content", "media", "web"};

    public final Path data;
    private final Path stateDir;
    private HttpsServer server;

    /** Issued login keys: key to {email, name} of an e-mail login or {username} of a password login. */
    public final Map<String, JSONObject> keys = new ConcurrentHashMap<>();
    /** Subscribed division ids by device_id (setcategories.php). */
    public final Map<String, JSONArray> categories = new ConcurrentHashMap<>();
    /** Registered device tokens by device_id (register.php). */
    public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    /** Every statistic received, each with the device_id of its batch (savestats.php). */
    public final List<JSONObject> statistics = Collections.synchronizedList(new ArrayList<>());
    /** Feedback forms and poll answers as they were posted, each with its "endpoint". */
    public final List<JSONObject> formPosts = Collections.synchronizedList(new ArrayList<>());
    /** E-mail addresses that asked for a new password (forgot.php). */
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    /** The speed of the line to the app in bytes a second, as on a slow network; 0: as fast as it goes. */
    public volatile int bytesPerSecond;

    private StubBackend(Path data, String bindAddress) {
        this.data = data.toAbsolutePath();
        this.stateDir = TARGET.resolve("stub-state").resolve(bindAddress);
    }

    /** Starts on port 443 of bindAddress (an address, or a host name that the hosts file maps) with stubs/data. */
    public static StubBackend start(String bindAddress) throws Exception {
        return start(bindAddress, Paths.get("stubs", "data"));
    }

    public static StubBackend start(String bindAddress, Path data) throws Exception {
        StubBackend backend = new StubBackend(data, bindAddress);
        backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(bindAddress), 443), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        backend.server.createContext("/", backend::handle);
        backend.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-backend");
            thread.setDaemon(true);
            return thread;
        }));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes the key pair (self-signed, a SubjectAlternativeName for each host) with keytool when
     * target/ has none yet, with the trust store and a PEM copy of the certificate beside it.
     */
    static SSLContext sslContext() throws Exception {
        Path keyStore = TARGET.resolve("stub-keystore.p12");
        Path trustStore = TARGET.resolve("stub-truststore.jks");
        Path pem = TARGET.resolve("stub-cert.pem");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.createDirectories(TARGET);
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            String names = Stream.of(HOSTS).map(h -> "dns:" + h).collect(Collectors.joining(","));
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub backend", "-ext", "SAN=" + names, "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(),
                    "-storepass", STORE_PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.toString(), "-storetype", "JKS",
                    "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(TARGET.toFile(), "stub-keytool.log"))).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + command + ", see target/stub-keytool.log");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject request = readRequest(exchange);
            Object answer;
            switch (path) {
                case "/gateway/divisions.php": answer = divisions(request); break;
                case "/gateway/files.php": answer = files(request); break;
                case "/gateway/setcategories.php": answer = setCategories(request); break;
                case "/gateway/savestats.php": answer = saveStats(request); break;
                case "/gateway/register.php": answer = register(request); break;
                case "/gateway/getuser.php": answer = getUser(request); break;
                case "/gateway/login.php": answer = login(request); break;
                case "/gateway/forgot.php": answer = forgot(request); break;
                case "/gateway/support.php":
                case "/gateway/post_results.php": answer = postForm(path, request); break;
                case "/maps/api/geocode/json": answer = geocode(request.optString("address")); break;
                default: answer = servedFile(path, request);
            }
            if (answer instanceof Path) {
                reply = Files.readAllBytes((Path) answer);
                type = Files.probeContentType((Path) answer);
            } else {
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0, step; at < reply.length; at += step) {
                int speed = bytesPerSecond;
                step = speed > 0 ? Math.min(reply.length - at, Math.max(1, speed / 10)) : reply.length - at;
                out.write(reply, at, step);
                out.flush();
                if (speed > 0 && at + step < reply.length) pause(100);
            }
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * The callers send one form field json=<JSON>, mostly not URL-encoded, or a query string (the
     * geocoder): the JSON is read as it came, else URL-decoded; query parameters are added to it.
     */
    static JSONObject readRequest(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        }
        String text = body.toString("UTF-8");
        JSONObject request = new JSONObject();
        if (text.startsWith("json=")) {
            String json = text.substring(5);
            try {
                request = new JSONObject(json);
            } catch (JSONException e) {
                request = new JSONObject(URLDecoder.decode(json, "UTF-8"));
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return request;
    }

    // ---------------------------------------------------------------- divisions and content

    /**
     * The meta of divisions.json in the requested language: private divisions only for a valid key,
     * push notifications only of the divisions returned.
     */
    JSONObject divisions(JSONObject request) throws Exception {
        JSONObject meta = readData("divisions.json");
        JSONObject languages = meta.getJSONObject("languages");
        String language = languages.has(request.optString("language"))
                ? request.optString("language") : languages.keys().next();
        boolean member = isMember(request.optString("key"));

        JSONArray divisions = new JSONArray();
        Set<Integer> visible = new HashSet<>();
        for (JSONObject division : objects(meta.getJSONArray("divisions"))) {
            if (member || !"Yes".equals(division.optString("private"))) {
                divisions.put(localized(division, languages, language));
                visible.add(division.getInt("division_id"));
            }
        }
        JSONArray notifications = new JSONArray();
        for (JSONObject notification : objects(meta.getJSONArray("pushnotifications"))) {
            if (visible.contains(notification.getInt("division_id"))) {
                notifications.put(localized(notification, languages, language));
            }
        }
        meta.remove("_comment");
        return meta.put("divisions", divisions)
                .put("pushnotifications", notifications)
                .put("division_categories", localized(meta.getJSONArray("division_categories"), languages, language));
    }

    /**
     * Replaces each object whose keys are all language codes, such as {"nl": "..", "en": ".."}, by
     * its text in the language (the first one when it has none in that language).
     */
    static Object localized(Object value, JSONObject languages, String language) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                result.put(localized(((JSONArray) value).get(i), languages, language));
            }
            return result;
        }
        if (!(value instanceof JSONObject) || ((JSONObject) value).length() == 0) return value;
        JSONObject object = (JSONObject) value;
        boolean translations = true;
        for (Iterator<String> names = object.keys(); names.hasNext(); ) {
            translations &= languages.has(names.next());
        }
        if (translations) {
            return object.has(language) ? object.get(language) : object.get(object.keys().next());
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> names = object.keys(); names.hasNext(); ) {
            String name = names.next();
            result.put(name, localized(object.get(name), languages, language));
        }
        return result;
    }

    /**
     * The files of a division in a language: content/<id>/all and content/<id>/<language>, each
     * saved by the app under <id>/ with its true md5 and size.
     */
    JSONArray files(JSONObject request) throws Exception {
        int id = request.getInt("division_id");
        checkAccess(id, request.optString("key"));
        JSONArray list = new JSONArray();
        boolean found = false;
        for (String part : new String[]{"all", request.optString("language_code")}) {
            Path dir = data.resolve("content").resolve(String.valueOf(id)).resolve(part);
            if (part.isEmpty() || !Files.isDirectory(dir)) continue;
            found = true;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                String relative = dir.relativize(file).toString().replace(File.separatorChar, '/');
                list.put(new JSONObject()
                        .put("url", data.relativize(file).toString().replace(File.separatorChar, '/'))
                        .put("path", id + "/" + relative)
                        .put("md5", md5(file))
                        .put("size", Files.size(file)));
            }
        }
        if (!found) throw new Refused(404, "No content for division " + id);
        return list;
    }

    /** A file of the served folders; the content of a private division only for a valid key. */
    Path servedFile(String path, JSONObject request) throws Exception {
        Path file = data.resolve(path.substring(1)).normalize();
        for (String folder : SERVED) {
            Path root = data.resolve(folder);
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                if (folder.equals("content")) {
                    checkAccess(Integer.parseInt(root.relativize(file).getName(0).toString()), request.optString("key"));
                }
                return file;
            }
        }
        throw new Refused(404, "Not found: " + path);
    }

    private void checkAccess(int divisionId, String key) throws Exception {
        for (JSONObject division : objects(readData("divisions.json").getJSONArray("divisions"))) {
            if (division.getInt("division_id") == divisionId) {
                if ("Yes".equals(division.optString("private")) && !isMember(key)) {
                    throw new Refused(403, "Division " + divisionId + " is private");
                }
                return;
            }
        }
        throw new Refused(404, "No division " + divisionId);
    }

    static String md5(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- login

    /** A key that this stub issued to a user that users.json still lists and allows. */
    boolean isMember(String key) throws Exception {
        JSONObject holder = keys.get(key);
        if (holder == null) return false;
        JSONObject users = readData("users.json");
        if (holder.has("email")) {
            JSONObject user = find(users.getJSONArray("email_users"), "email", holder.getString("email"));
            return user != null && user.optBoolean("allowed");
        }
        return find(users.getJSONArray("password_users"), "username", holder.getString("username")) != null;
    }

    /**
     * E-mail login. Without a key: a listed e-mail address gets a new key (the app sends the name
     * that it kept, empty for a new user: its page hides the name field). With a key
     * (the app's polling): whether it is this stub's key for that address, and whether users.json
     * allows that user now.
     */
    JSONObject getUser(JSONObject request) throws Exception {
        JSONArray users = readData("users.json").getJSONArray("email_users");
        String email = request.optString("email").trim();
        String key = request.optString("key");
        if (key.isEmpty()) {
            boolean valid = find(users, "email", email) != null;
            JSONObject reply = new JSONObject().put("email_valid", valid).put("code", valid ? "OK" : "NOT_ALLOWED");
            if (valid) {
                key = UUID.randomUUID().toString();
                keys.put(key, new JSONObject().put("email", email).put("name", request.optString("name")));
                save("keys", keys);
                reply.put("key", key);
            }
            return reply;
        }
        JSONObject holder = keys.get(key);
        boolean keyValid = holder != null && holder.optString("email").equalsIgnoreCase(email);
        JSONObject user = keyValid ? find(users, "email", email) : null;
        return new JSONObject().put("code", "OK").put("key_valid", keyValid)
                .put("allowed", user != null && user.optBoolean("allowed"));
    }

    /** Password login: a listed user name with its password gets a new key, its user_id and name. */
    JSONObject login(JSONObject request) throws Exception {
        JSONObject user = find(readData("users.json").getJSONArray("password_users"), "username",
                request.optString("username").trim());
        if (user == null || !user.getString("password").equals(request.optString("password"))) {
            return new JSONObject().put("code", "INVALID");
        }
        String key = UUID.randomUUID().toString();
        keys.put(key, new JSONObject().put("username", user.getString("username")));
        save("keys", keys);
        return new JSONObject().put("code", "OK").put("key", key)
                .put("user_id", user.getInt("user_id")).put("name", user.getString("name"));
    }

    /** Forgotten password: kept for a listed user name (which is an e-mail address), refused otherwise. */
    JSONObject forgot(JSONObject request) throws Exception {
        String email = request.optString("email").trim();
        if (find(readData("users.json").getJSONArray("password_users"), "username", email) == null) {
            return new JSONObject().put("code", "UNKNOWN");
        }
        passwordResets.add(email);
        save("password_resets", passwordResets);
        return new JSONObject().put("code", "OK");
    }

    // ---------------------------------------------------------------- what the app sends in

    JSONObject setCategories(JSONObject request) throws Exception {
        JSONArray ids = request.optJSONArray("categories");
        if (ids == null) return new JSONObject().put("status", "error");
        categories.put(request.optString("device_id"), ids);
        save("categories", categories);
        return new JSONObject().put("status", "ok");
    }

    JSONObject saveStats(JSONObject request) throws Exception {
        JSONArray stats = request.optJSONArray("stats");
        if (stats == null) return new JSONObject().put("status", "error");
        for (JSONObject statistic : objects(stats)) {
            statistics.add(statistic.put("device_id", request.optString("device_id")));
        }
        save("statistics", statistics);
        return new JSONObject().put("status", "ok");
    }

    JSONObject register(JSONObject request) throws Exception {
        if (!"register".equals(request.optString("action")) || request.optString("deviceToken").isEmpty()) {
            return new JSONObject().put("status", "error");
        }
        tokens.put(request.optString("device_id"), request);
        save("tokens", tokens);
        return new JSONObject().put("status", "OK");
    }

    /** A feedback form (support.php) or a poll's answers (post_results.php, with its menu_id). */
    JSONObject postForm(String path, JSONObject request) throws Exception {
        if (request.optJSONArray("data") == null
                || (path.endsWith("post_results.php") && request.optInt("menu_id") == 0)) {
            return new JSONObject().put("code", "error");
        }
        formPosts.add(request.put("endpoint", path));
        save("form_posts", formPosts);
        return new JSONObject().put("code", "ok");
    }

    // ---------------------------------------------------------------- geocoder

    /** The places of places.json whose address holds every word of the query, in Google's reply shape. */
    JSONObject geocode(String address) throws Exception {
        String[] words = address.toLowerCase(Locale.ROOT).split("[\\s,]+");
        JSONArray results = new JSONArray();
        for (JSONObject place : objects(readData("places.json").getJSONArray("places"))) {
            String formatted = place.getString("route") + " " + place.optString("street_number") + ", "
                    + place.getString("postal_code") + " " + place.getString("locality") + ", " + place.getString("country");
            boolean matches = true;
            for (String word : words) matches &= formatted.toLowerCase(Locale.ROOT).contains(word);
            if (!matches) continue;
            JSONArray components = new JSONArray();
            for (String type : new String[]{"street_number", "route", "locality", "postal_code", "country"}) {
                if (!place.optString(type).isEmpty()) {
                    components.put(new JSONObject().put("long_name", place.getString(type))
                            .put("short_name", type.equals("country") ? place.getString("country_code") : place.getString(type))
                            .put("types", new JSONArray().put(type)));
                }
            }
            results.put(new JSONObject().put("address_components", components)
                    .put("formatted_address", formatted.replace(" ,", ","))
                    .put("geometry", new JSONObject().put("location",
                            new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")))));
        }
        return new JSONObject().put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    // ---------------------------------------------------------------- helpers

    JSONObject readData(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    /** The object whose value under name equals value, ignoring case. */
    static JSONObject find(JSONArray array, String name, String value) throws JSONException {
        for (JSONObject object : objects(array)) {
            if (object.optString(name).equalsIgnoreCase(value)) return object;
        }
        return null;
    }

    /** Writes a piece of the state to target/stub-state/<address>/<name>.json for a person to look at. */
    private void save(String name, Object state) throws Exception {
        Files.createDirectories(stateDir);
        String json;
        synchronized (state) {
            json = state instanceof Map ? new JSONObject((Map<?, ?>) state).toString(2) : new JSONArray((List<?>) state).toString(2);
        }
        Files.write(stateDir.resolve(name + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A request that the server refuses with an HTTP status. */
    static class Refused extends IOException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
