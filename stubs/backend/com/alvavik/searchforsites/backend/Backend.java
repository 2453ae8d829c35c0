// Test-scope replacement for the app's backend (every host the app names: placefinder, camp-directory, searchforsites.co.uk,
// campfinder, pitchfinder, campspots, app-backend, pitchlocator, mapdownloads): a small HTTP server on a free loopback
// port that answers every path the app calls from its own seed data (the JSON files beside this class), plus the one
// URL redirect that sends the app's non-loopback http(s) URLs to it.
package com.alvavik.searchforsites.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public final class Backend {
    // Robolectric may load this class once per sandbox class loader: the port of the server to use lives in a System
    // property (each loader's start() points it at its own server), and the JVM-wide redirect is installed only once.
    public static final String PORT_PROPERTY = "searchforsites.backend.port";
    private static final String REDIRECT_PROPERTY = "searchforsites.backend.redirect";
    private static final long SEED_TIME = 1700000000L;   // "last modified" of every seed row
    private static final long TRIAL_SECONDS = 14 * 86400L; // seeded accounts' trial, long over
    private static final Object LOCK = new Object();

    private static HttpServer server;
    private static JsonObject tables;
    private static List<JsonObject> markers, reviews, places, users, deletedMarkers, deletedReviews, submissions;
    private static Map<String, String> tokens;           // token -> id_user
    private static Map<String, byte[]> files;            // "avatars/x", "units/x", "photos/x", "thumbs/x", "temp/x"
    private static List<Map<String, String>> outbox;
    private static int counter;

    private Backend() {
    }

    // ---------------------------------------------------------------- life cycle and the redirect

    /** Starts this class loader's server once (with the seed data), points the redirect at it and returns its port. */
    public static synchronized int start() {
        if (server == null) {
            reset();
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        if (System.getProperty(REDIRECT_PROPERTY) == null) {
            try {
                URL.setURLStreamHandlerFactory(new Redirect(new URL("http://127.0.0.1/"), new URL("https://127.0.0.1/")));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(REDIRECT_PROPERTY, "installed");
        }
        return server.getAddress().getPort();
    }

    /** Sends every http(s) URL whose host is not loopback to the server named by PORT_PROPERTY, same path and query. */
    static final class Redirect implements URLStreamHandlerFactory {
        private final URL http, https;   // made before the factory was installed, so they carry the JDK's own handlers

        Redirect(URL http, URL https) {
            this.http = http;
            this.https = https;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return target(u).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return target(u).openConnection(p);
                }

                @Override
                protected int getDefaultPort() {
                    return protocol.equals("https") ? 443 : 80;
                }

                @Override
                protected InetAddress getHostAddress(URL u) {
                    return null;   // no name look-ups for equals/hashCode of the app's fictitious hosts
                }
            };
        }

        URL target(URL u) throws MalformedURLException {
            String host = u.getHost();
            if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1")) {
                return new URL(u.getProtocol().equals("https") ? https : http, u.toExternalForm());
            }
            return new URL(http, "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + u.getFile());
        }
    }

    /** Puts the seed data back and forgets tokens, uploads, mail and submissions. */
    public static void reset() {
        synchronized (LOCK) {
            tables = seed("tables.json").getAsJsonObject();
            markers = rows("sites.json");
            reviews = rows("reviews.json");
            places = rows("places.json");
            users = rows("users.json");
            for (JsonObject u : users) {
                u.addProperty("appSubscriber", "0");
                u.addProperty("appExpDate", String.valueOf(u.get("appRegDate").getAsLong() + TRIAL_SECONDS));
            }
            deletedMarkers = new ArrayList<>();
            deletedReviews = new ArrayList<>();
            submissions = new ArrayList<>();
            tokens = new HashMap<>();
            files = new HashMap<>();
            outbox = new ArrayList<>();
            counter = 0;
        }
    }

    // JsonParser reads leniently: the seed files open with a comment saying what they are
    private static JsonElement seed(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("seed file missing from the test classpath: " + name, e);
        }
    }

    private static List<JsonObject> rows(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed(name).getAsJsonArray()) {
            JsonObject row = e.getAsJsonObject();
            row.addProperty("_mod", SEED_TIME);
            list.add(row);
        }
        return list;
    }

    // ---------------------------------------------------------------- what tests may read or set

    /** Makes the user a paying subscriber for a year (the only way out of lite mode). */
    public static void makeSubscriber(String username) {
        synchronized (LOCK) {
            JsonObject u = userNamed(username);
            u.addProperty("appSubscriber", "1");
            u.addProperty("appExpDate", String.valueOf(now() + 365 * 86400L));
        }
    }

    /** Mail sent by the server: keys to, subject, body (and every form field for sendEmail.php). */
    public static List<Map<String, String>> outbox() {
        synchronized (LOCK) {
            return new ArrayList<>(outbox);
        }
    }

    /** Site submissions and edits: kind (new/edit), markerID, name, userID, changes (the parsed object). */
    public static List<JsonObject> submissions() {
        synchronized (LOCK) {
            return copies(submissions);
        }
    }

    /** The stored account record (with _password and _lists), or null. */
    public static JsonObject user(String username) {
        synchronized (LOCK) {
            JsonObject u = userNamed(username);
            return u == null ? null : u.deepCopy();
        }
    }

    public static List<JsonObject> reviews() {
        synchronized (LOCK) {
            return copies(reviews);
        }
    }

    /** The user's lists as getUserListsAll.php sends them. */
    public static JsonArray lists(String username) {
        synchronized (LOCK) {
            return userNamed(username).getAsJsonArray("_lists").deepCopy();
        }
    }

    /** Uploaded files by "folder/name": avatars, units, photos, thumbs, temp. */
    public static Map<String, byte[]> uploads() {
        synchronized (LOCK) {
            return new HashMap<>(files);
        }
    }

    /** Changes one field of a site as an editor on the website would (seen by the next incremental sync). */
    public static void editSite(String markerID, String key, String value) {
        synchronized (LOCK) {
            JsonObject m = find(markers, "ID", markerID);
            m.addProperty(key, value);
            m.addProperty("_mod", now());
        }
    }

    /** Adds a row, given as JSON, to "markers", "reviews" or "places" as the website would (seen by the next incremental sync). */
    public static void addRow(String table, String json) {
        synchronized (LOCK) {
            JsonObject row = JsonParser.parseString(json).getAsJsonObject();
            row.addProperty("_mod", now());
            (table.equals("markers") ? markers : table.equals("reviews") ? reviews : places).add(row);
        }
    }

    /** Removes a site and its reviews (seen as deletions by the next incremental sync). */
    public static void removeSite(String markerID) {
        synchronized (LOCK) {
            markers.remove(find(markers, "ID", markerID));
            deletedMarkers.add(deletion("ID", Integer.parseInt(markerID)));
            for (JsonObject r : new ArrayList<>(reviews)) {
                if (markerID.equals(str(r, "markerID"))) {
                    reviews.remove(r);
                    deletedReviews.add(deletion("reviewID", str(r, "reviewID")));
                }
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Object answer;
            synchronized (LOCK) {
                answer = route(path, q);
            }
            if (answer instanceof byte[]) {
                send(ex, 200, path.endsWith(".zip") ? "application/zip" : path.endsWith(".png") ? "image/png" : "image/jpeg", (byte[]) answer);
            } else if (answer == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", errors("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);   // a fixed Content-Length: the app's downloaders need it
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;   // the app does not encode its query strings
        }
    }

    private static Object route(String path, Map<String, String> q) {
        if (path.startsWith("/mobile/api/") && path.endsWith(".php")) {
            switch (path.substring("/mobile/api/".length())) {
                case "getMarkers.php": return getMarkers(q);
                case "getTable.php":
                case "getTableZip.php": return getTable(q);
                case "mobileLogin.php": return login(q);
                case "mobileRegister.php": return register(q);
                case "getUserDetail.php": return getUserDetail(q);
                case "checkSubscription.php": return checkSubscription(q);
                case "updateUserProfile.php": return updateUserProfile(q);
                case "updatePassword.php": return updatePassword(q);
                case "updateEmail.php": return updateEmail(q);
                case "updateUserName.php": return updateUserName(q);
                case "sendUsername.php": return sendUsername(q);
                case "forgotPassword.php": return forgotPassword(q);
                case "addImageAvatar.php": return addProfileImage(q, "avatars", "avatar");
                case "addImageUnit.php": return addProfileImage(q, "units", "unitPic");
                case "getUserListsAll.php": return getUserListsAll(q);
                case "listMaintenance.php": return listMaintenance(q);
                case "addNewListAndMarker.php": return addNewListAndMarker(q);
                case "getUserImages.php": return getUserImages(q);
                case "manageReview.php": return manageReview(q);
                case "getMarkerImages.php": return getMarkerImages(q);
                case "getMarkerContacts.php": return getMarkerContacts(q);
                case "getReviewUserDetail.php": return getReviewUserDetail(q);
                case "getWeather.php": return getWeather(q);
                case "submitNewSite.php": return submitSite(q, "new");
                case "editNotification.php": return submitSite(q, "edit");
                case "addTempImage.php": return addTempImage(q);
                case "deleteTempImage.php": return deleteTempImage(q);
                case "addImageMarker.php": return addImageMarker(q);
                case "sendEmail.php": return sendEmail(q);
                default: return null;
            }
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/mobile/api/defaultImages.zip")) {
            return defaultImagesZip();
        } else if (path.equals("/mobile/tiles.zip")) {
            return tilesZip();
        } else if (path.startsWith("/mobile/img/icons/") || path.startsWith("/mobile/img/pins/")) {
            return iconNames(path.startsWith("/mobile/img/pins/")).contains(name) ? image(name, 32, 32) : null;
        } else if (path.startsWith("/mobile/img/default/")) {
            return stored("thumbs/" + name, markerField("thumb", name), 160, 120);
        } else if (path.startsWith("/images/photos/")) {
            return stored("photos/" + name, photoExists(name), 640, 480);
        } else if (path.startsWith("/images/avatars/")) {
            return stored("avatars/" + name, userField("avatar", name), 96, 96);
        } else if (path.startsWith("/images/units/")) {
            return stored("units/" + name, userField("unitPic", name), 320, 240);
        }
        return null;
    }

    // ---------------------------------------------------------------- sync: markers, reviews, places, resource tables

    private static JsonObject getMarkers(Map<String, String> q) {
        if (q.containsKey("date")) {
            return changes(markers, deletedMarkers, num(q.get("date")));
        }
        if (markers.isEmpty()) {
            return obj("error", "no data");   // the app divides by totalRecords
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalRecords", markers.size());
        o.addProperty("finish", now());
        o.add("tableData", page(markers, q.get("limit")));
        return o;
    }

    private static JsonObject getTable(Map<String, String> q) {
        String table = q.getOrDefault("table", "");
        List<JsonObject> rows;
        List<JsonObject> deleted = new ArrayList<>();
        if (table.equals("tblReviews")) {
            rows = reviews;
            deleted = deletedReviews;
        } else if (table.equals("tblPlaces")) {
            rows = places;
        } else if (table.equals("tblUsers")) {
            rows = new ArrayList<>();
            for (JsonObject u : users) {
                JsonObject r = obj("userID", str(u, "id_user"), "username", str(u, "username"), "profileID", str(u, "profileID"),
                        "unitType", str(u, "unitType"), "avatar", str(u, "avatar"), "unitPic", str(u, "unitPic"));
                r.add("_mod", u.get("_mod"));
                rows.add(r);
            }
        } else if (tables.has(table)) {
            JsonObject o = new JsonObject();
            o.addProperty("finish", now());
            o.add("tableData", tables.get(table).deepCopy());
            return o;
        } else {
            return errors("Unknown table " + table);
        }
        if (q.containsKey("date")) {
            return changes(rows, deleted, num(q.get("date")));
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalRecords", rows.size());
        o.addProperty("finish", now());
        o.add("tableData", page(rows, q.get("limit")));
        return o;
    }

    private static JsonArray page(List<JsonObject> rows, String limit) {
        int start = 0, count = rows.size();
        if (limit != null && limit.contains(",")) {
            start = (int) num(limit.split(",")[0]);
            count = (int) num(limit.split(",")[1]);
        }
        JsonArray a = new JsonArray();
        for (int i = start; i < rows.size() && i < start + count; i++) {
            a.add(pub(rows.get(i)));
        }
        return a;
    }

    private static JsonObject changes(List<JsonObject> rows, List<JsonObject> deleted, long since) {
        JsonObject o = new JsonObject();
        o.addProperty("finish", now());
        JsonArray changed = new JsonArray(), gone = new JsonArray();
        for (JsonObject r : rows) {
            if (r.get("_mod").getAsLong() >= since) {
                changed.add(pub(r));
            }
        }
        for (JsonObject d : deleted) {
            if (d.get("_mod").getAsLong() >= since) {
                gone.add(pub(d));
            }
        }
        if (changed.size() > 0) {
            o.add("tableData", changed);
        }
        if (gone.size() > 0) {
            o.add("deletions", gone);
        }
        return o;
    }

    // ---------------------------------------------------------------- accounts

    private static JsonObject login(Map<String, String> q) {
        String name = q.getOrDefault("login-username", ""), password = q.getOrDefault("login-password", "");
        if (name.isEmpty() || password.isEmpty()) {
            return errors("Please enter your username and password");
        }
        JsonObject u = userNamed(name);
        if (u == null || !password.equals(str(u, "_password"))) {
            return errors("Invalid username or password");
        }
        JsonObject o = obj("response", "success");
        o.add("userDetail", detail(u, newToken(u)));
        o.add("userLists", u.getAsJsonArray("_lists").deepCopy());
        return o;
    }

    private static JsonObject register(Map<String, String> q) {
        String name = q.getOrDefault("register-username", "").trim(), email = q.getOrDefault("register-email", "").trim();
        String password = q.getOrDefault("register-password", ""), unitType = q.getOrDefault("unit_type", "");
        String length = q.getOrDefault("unitLength", "");
        String problem = name.length() < 3 ? "Username must be at least 3 characters"
                : userNamed(name) != null ? "That username is already taken"
                : !validEmail(email) ? "Please enter a valid email address"
                : userNamed(email) != null ? "That email address is already registered"
                : password.length() < 6 ? "Password must be at least 6 characters"
                : !password.equals(q.get("register-confirmPassword")) ? "Passwords do not match"
                : !unitType.isEmpty() && unitKeyID(unitType) == null ? "Unknown unit type"
                : !length.isEmpty() && !isNumber(length) ? "Unit length must be a number" : null;
        if (problem != null) {
            return errors(problem);
        }
        int id = 0;
        for (JsonObject u : users) {
            id = Math.max(id, Integer.parseInt(str(u, "id_user")));
        }
        long now = now();
        JsonObject u = obj("id_user", String.valueOf(id + 1), "username", name, "email", email, "_password", password,
                "unitType", unitType, "unitLength", length, "profileID", "0", "manufacturerID", "0", "modelName", "",
                "avatar", "", "unitPic", "", "appRegDate", String.valueOf(now),
                // new accounts get no trial: it ended a minute before they registered, so the app starts in lite mode
                "appExpDate", String.valueOf(now - 60), "appSubscriber", "0");
        u.add("_lists", new JsonArray());
        u.addProperty("_mod", now);
        users.add(u);
        JsonObject o = obj("response", "success");
        o.add("userDetail", detail(u, newToken(u)));
        return o;
    }

    private static JsonObject getUserDetail(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        if (u == null) {
            return errors("Please log in again");
        }
        JsonObject o = obj("response", "success");
        o.add("userDetail", detail(u, q.get("token")));
        return o;
    }

    private static JsonObject checkSubscription(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        if (u == null) {
            return errors("Please log in again");
        }
        JsonObject o = obj("androidVersion", "2.99.13", "maxSkipDays", "3", "minSyncDays", "30", "maxPeriodToFullSync", "120");
        o.add("dates", obj("appSubscriber", str(u, "appSubscriber"), "appExpDate", str(u, "appExpDate"), "appRegDate", str(u, "appRegDate")));
        return o;
    }

    private static JsonObject updateUserProfile(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        String profile = q.getOrDefault("profileType", ""), maker = q.getOrDefault("manufacturerID", "");
        String unitType = q.getOrDefault("unitType", ""), length = q.getOrDefault("unitLength", "");
        String problem = u == null ? "Please log in again"
                : !profile.isEmpty() && !profile.equals("0") && tableName("tblProfileType", "profileID", profile, "profileType").isEmpty() ? "Unknown profile type"
                : !maker.isEmpty() && !maker.equals("0") && tableName("tblManufacturers", "manufacturerID", maker, "manufacturer").isEmpty() ? "Unknown manufacturer"
                : !unitType.isEmpty() && unitKeyID(unitType) == null ? "Unknown unit type"
                : !length.isEmpty() && !isNumber(length) ? "Unit length must be a number" : null;
        if (problem != null) {
            return errors(problem);
        }
        u.addProperty("profileID", profile.isEmpty() ? "0" : profile);
        u.addProperty("manufacturerID", maker.isEmpty() ? "0" : maker);
        u.addProperty("modelName", q.getOrDefault("modelName", ""));
        u.addProperty("unitType", unitType);
        u.addProperty("unitLength", length);
        u.addProperty("_mod", now());
        return obj("success", "success");
    }

    private static JsonObject updatePassword(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        String password = q.getOrDefault("newPassword", "");
        String problem = u == null ? "Please log in again"
                : !str(u, "_password").equals(q.get("password")) ? "Your current password is incorrect"
                : password.length() < 6 ? "Password must be at least 6 characters"
                : !password.equals(q.get("confirmPassword")) ? "Passwords do not match" : null;
        if (problem != null) {
            return errors(problem);
        }
        u.addProperty("_password", password);
        return obj("success", "success");
    }

    private static JsonObject updateEmail(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        String email = q.getOrDefault("newUserEmail", "").trim();
        JsonObject other = userNamed(email);
        String problem = u == null ? "Please log in again"
                : !str(u, "_password").equals(q.get("password")) ? "Your password is incorrect"
                : !validEmail(email) ? "Please enter a valid email address"
                : other != null && other != u ? "That email address is already registered" : null;
        if (problem != null) {
            return errors(problem);
        }
        u.addProperty("email", email);
        return obj("success", "success");
    }

    private static JsonObject updateUserName(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        String name = q.getOrDefault("newUserName", "").trim();
        JsonObject other = userNamed(name);
        String problem = u == null ? "Please log in again"
                : !str(u, "_password").equals(q.get("password")) ? "Your password is incorrect"
                : name.length() < 3 ? "Username must be at least 3 characters"
                : other != null && other != u ? "That username is already taken" : null;
        if (problem != null) {
            return errors(problem);
        }
        u.addProperty("username", name);
        u.addProperty("_mod", now());
        return obj("success", "success");
    }

    private static JsonObject sendUsername(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim();
        JsonObject u = validEmail(email) ? userNamed(email) : null;
        if (u == null) {
            return errors("No account is registered with that email address");
        }
        mail(str(u, "email"), "Your username", "Your username is " + str(u, "username"));
        return obj("success", "true");
    }

    private static JsonObject forgotPassword(Map<String, String> q) {
        String name = q.getOrDefault("forgot-username", "").trim(), email = q.getOrDefault("forgot-email", "").trim();
        JsonObject u = userNamed(name);
        if (u == null || !str(u, "email").equalsIgnoreCase(email)) {
            return errors("No account matches that username and email address");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        u.addProperty("_password", password);
        mail(str(u, "email"), "Your new password", "Your new password is " + password);
        return obj("response", "success");
    }

    private static JsonObject addProfileImage(Map<String, String> q, String folder, String field) {
        JsonObject u = tokenUser(q);
        byte[] bytes = base64(q.get("file"));
        if (u == null || bytes == null) {
            return errors(u == null ? "Please log in again" : "No image was received");
        }
        String name = newName(folder, (field.equals("avatar") ? "avatar_" : "unit_") + str(u, "id_user") + "_", ".png");
        files.put(folder + "/" + name, bytes);
        u.addProperty(field, name);
        u.addProperty("_mod", now());
        return obj("file", name);
    }

    private static JsonObject detail(JsonObject u, String token) {
        JsonObject d = pub(u);
        d.addProperty("token", token);
        d.addProperty("userID", str(u, "id_user"));
        d.addProperty("profileType", tableName("tblProfileType", "profileID", str(u, "profileID"), "profileType"));
        d.addProperty("manufacturer", tableName("tblManufacturers", "manufacturerID", str(u, "manufacturerID"), "manufacturer"));
        return d;
    }

    private static String newToken(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(u, "id_user"));
        return token;
    }

    private static JsonObject tokenUser(Map<String, String> q) {
        String id = tokens.get(q.getOrDefault("token", ""));
        return id == null ? null : find(users, "id_user", id);
    }

    private static JsonObject userNamed(String nameOrEmail) {
        for (JsonObject u : users) {
            if (str(u, "username").equalsIgnoreCase(nameOrEmail) || str(u, "email").equalsIgnoreCase(nameOrEmail)) {
                return u;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- lists

    private static JsonObject getUserListsAll(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        if (u == null) {
            return errors("Please log in again");
        }
        JsonObject o = new JsonObject();
        o.add("userLists", u.getAsJsonArray("_lists").deepCopy());
        return o;
    }

    private static JsonObject listMaintenance(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        if (u == null) {
            return errors("Please log in again");
        }
        JsonArray lists = u.getAsJsonArray("_lists");
        JsonObject list = find(lists, q.getOrDefault("groupName", ""));
        String mode = q.getOrDefault("mode", "");
        if (list == null) {
            return errors("List not found");
        }
        switch (mode) {
            case "0":
                list.add("markers", new JsonArray());
                break;
            case "1":
                lists.remove(list);
                break;
            case "2":
                if (!list.getAsJsonArray("markers").remove(new JsonPrimitive(q.getOrDefault("markerID", "")))) {
                    return errors("That site is not in the list");
                }
                break;
            case "3":
                String newName = q.getOrDefault("newGroupName", "").trim();
                if (newName.isEmpty() || (find(lists, newName) != null && find(lists, newName) != list)) {
                    return errors(newName.isEmpty() ? "Please enter a list name" : "A list with that name already exists");
                }
                list.addProperty("listName", newName);
                break;
            default:
                return errors("Unknown mode " + mode);
        }
        return obj("success", "success");
    }

    private static JsonObject addNewListAndMarker(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        String name = q.getOrDefault("groupName", "").trim(), markerID = q.getOrDefault("markerID", "");
        if (u == null || name.isEmpty() || find(markers, "ID", markerID) == null) {
            JsonObject o = errors(u == null ? "Please log in again" : name.isEmpty() ? "Please enter a list name" : "Unknown site");
            o.addProperty("success", 0);
            return o;
        }
        JsonArray lists = u.getAsJsonArray("_lists");
        JsonObject list = find(lists, name);
        if (list == null) {
            int id = 0;
            for (JsonElement e : lists) {
                id = Math.max(id, e.getAsJsonObject().get("listID").getAsInt());
            }
            list = obj("listID", String.valueOf(id + 1), "listName", name);
            list.add("markers", new JsonArray());
            lists.add(list);
        }
        JsonArray members = list.getAsJsonArray("markers");
        if (!members.contains(new JsonPrimitive(markerID))) {
            members.add(markerID);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        return o;
    }

    private static JsonObject find(JsonArray lists, String name) {
        for (JsonElement e : lists) {
            if (str(e.getAsJsonObject(), "listName").equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reviews, photos, contacts, weather

    private static JsonObject manageReview(Map<String, String> q) {
        JsonObject u = tokenUser(q);
        String method = q.getOrDefault("method", "");
        JsonObject review = q.containsKey("reviewID") ? find(reviews, "reviewID", q.get("reviewID")) : null;
        String problem = u == null ? "Please log in to manage your reviews"
                : !method.equals("add") && review == null ? "Review not found"
                : !method.equals("add") && !str(review, "userID").equals(str(u, "id_user")) ? "You can only change your own reviews" : null;
        if (problem == null && method.equals("delete")) {
            reviews.remove(review);
            deletedReviews.add(deletion("reviewID", str(review, "reviewID")));
            return obj("success", true);
        }
        String text = q.getOrDefault("review", "").trim();
        if (problem == null) {
            problem = !method.equals("add") && !method.equals("edit") ? "Unknown method " + method
                    : find(markers, "ID", q.getOrDefault("markerID", "")) == null ? "Unknown site"
                    : text.length() < 20 || text.length() > 700 ? "Your review must be between 20 and 700 characters"
                    : !inRange(q.get("visitMonth"), 1, 12) || !inRange(q.get("visitYear"), 1990, LocalDate.now(ZoneOffset.UTC).getYear()) ? "Please enter the date of your visit"
                    : !inRange(q.get("price"), 1, 10) || !inRange(q.get("location"), 1, 10) || !inRange(q.get("facilities"), 1, 10)
                            || !inRange(q.get("view"), 1, 10) ? "Ratings must be between 1 and 10"
                    : find(tables.getAsJsonArray("tblUnitType"), "unitTypeID", q.getOrDefault("unitType", "")) == null ? "Please select a unit type" : null;
        }
        if (problem != null) {
            JsonObject o = errors(problem);
            o.addProperty("success", false);
            return o;
        }
        JsonObject o = obj("success", true);
        if (review == null) {
            int id = 0;
            for (JsonObject r : reviews) {
                id = Math.max(id, Integer.parseInt(str(r, "reviewID")));
            }
            for (JsonObject d : deletedReviews) {
                id = Math.max(id, Integer.parseInt(str(d, "reviewID")));
            }
            review = new JsonObject();
            review.addProperty("reviewID", id + 1);
            reviews.add(review);
            o.addProperty("lastInsertID", id + 1);
        }
        String[][] fields = {{"markerID", "markerID"}, {"unitTypeID", "unitType"}, {"length", "unitLength"}, {"month", "visitMonth"},
                {"year", "visitYear"}, {"price", "price"}, {"location", "location"}, {"facilities", "facilities"}, {"view", "view"}};
        for (String[] f : fields) {
            review.addProperty(f[0], q.getOrDefault(f[1], "").trim());
        }
        review.addProperty("review", text);
        review.addProperty("userID", str(u, "id_user"));
        review.addProperty("reviewer", str(u, "username"));
        review.addProperty("profileID", str(u, "profileID"));
        review.addProperty("_mod", now());
        return o;
    }

    private static JsonObject getMarkerImages(Map<String, String> q) {
        JsonObject m = find(markers, "ID", q.getOrDefault("markerID", ""));
        JsonObject o = obj("marker_active", m == null ? "0" : "1");
        JsonArray images = new JsonArray(), newer = new JsonArray();
        if (m != null) {
            for (JsonElement e : m.getAsJsonArray("_images")) {
                JsonObject image = obj("file", str(e.getAsJsonObject(), "file"));
                image.add("title", e.getAsJsonObject().get("title"));
                images.add(image);
            }
            long last = num(q.getOrDefault("lastReviewID", "-1"));
            for (JsonObject r : reviews) {
                if (str(r, "markerID").equals(str(m, "ID")) && Long.parseLong(str(r, "reviewID")) > last) {
                    newer.add(pub(r));
                }
            }
        }
        o.add("images", images);
        o.add("reviews", newer);
        return o;
    }

    private static JsonObject getMarkerContacts(Map<String, String> q) {
        JsonObject m = find(markers, "ID", q.getOrDefault("markerID", ""));
        if (m == null) {
            m = new JsonObject();
        }
        JsonObject o = new JsonObject();
        o.add("phone", obj("phone1", str(m, "phone"), "phone2", str(m, "_phone2")));
        o.addProperty("email", str(m, "email"));
        o.addProperty("href", str(m, "href"));
        o.addProperty("facebook", str(m, "fBook"));
        return o;
    }

    private static JsonObject getReviewUserDetail(Map<String, String> q) {
        JsonObject r = find(reviews, "reviewID", q.getOrDefault("reviewID", ""));
        JsonObject u = r == null ? null : find(users, "id_user", str(r, "userID"));
        if (u == null) {
            return errors("Review not found");
        }
        JsonObject o = new JsonObject();
        o.add("userdetail", obj("avatar", str(u, "avatar"), "unitPic", str(u, "unitPic")));
        return o;
    }

    /** A Dark Sky style forecast worked out from the position and the date (sun times from the solar declination). */
    private static JsonObject getWeather(Map<String, String> q) {
        double lat = coordinate(q.get("lat")), lng = coordinate(q.get("lng"));
        long midnight = now() / 86400 * 86400;
        int dayOfYear = LocalDate.now(ZoneOffset.UTC).getDayOfYear();
        int seed = (int) Math.abs(Math.round(lat * 100) + Math.round(lng * 100));
        String[] icons = {"clear-day", "partly-cloudy-day", "cloudy", "rain"};
        String[] texts = {"Clear", "Partly cloudy", "Overcast", "Light rain"};
        JsonArray data = new JsonArray();
        double low = 99, high = -99;
        for (int i = 0; i < 8; i++) {
            double declination = 23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear + i) / 365.0);
            double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(declination));
            double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15.0;   // hours
            double noon = 12 - lng / 15.0;
            double mean = 28 - 0.35 * Math.abs(lat) + 6.5 * Math.signum(lat) * declination / 23.44 + ((seed + i * 7) % 5 - 2);
            double cloud = ((seed + i * 37) % 100) / 100.0;
            int kind = cloud > 0.7 ? 3 : cloud > 0.45 ? 2 : cloud > 0.2 ? 1 : 0;
            JsonObject day = new JsonObject();
            day.addProperty("time", midnight + i * 86400L);
            day.addProperty("sunriseTime", midnight + i * 86400L + Math.round((noon - halfDay) * 3600));
            day.addProperty("sunsetTime", midnight + i * 86400L + Math.round((noon + halfDay) * 3600));
            day.addProperty("summary", texts[kind] + " throughout the day.");
            day.addProperty("icon", icons[kind]);
            day.addProperty("temperatureMin", Math.round(mean - 4));
            day.addProperty("temperatureMax", Math.round(mean + 4));
            day.addProperty("cloudCover", cloud);
            day.addProperty("precipProbability", kind == 3 ? Math.round((cloud - 0.4) * 100) / 100.0 : 0);
            day.addProperty("windSpeed", 1 + (seed + i * 13) % 9);
            day.addProperty("windBearing", (seed * 7 + i * 45) % 360);
            data.add(day);
            low = Math.min(low, mean - 4);
            high = Math.max(high, mean + 4);
        }
        JsonObject today = data.get(0).getAsJsonObject();
        JsonObject currently = new JsonObject();
        currently.addProperty("time", now());
        currently.addProperty("temperature", (today.get("temperatureMin").getAsDouble() + today.get("temperatureMax").getAsDouble()) / 2);
        currently.add("windSpeed", today.get("windSpeed"));
        currently.add("windBearing", today.get("windBearing"));
        currently.addProperty("summary", str(today, "summary").replace(" throughout the day.", ""));
        currently.add("icon", today.get("icon"));
        JsonObject daily = obj("summary", String.format(Locale.US, "Temperatures from %.0f°C to %.0f°C over the next week.", low, high));
        daily.add("data", data);
        JsonObject o = new JsonObject();
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lng);
        o.addProperty("timezone", "UTC");
        o.add("currently", currently);
        o.add("hourly", obj("summary", str(today, "summary")));
        o.add("daily", daily);
        return o;
    }

    private static double coordinate(String s) {
        return Double.parseDouble(s == null ? "0" : s.trim().replace(',', '.'));   // "%f" in a decimal-comma locale
    }

    // ---------------------------------------------------------------- site submissions and images

    private static JsonObject submitSite(Map<String, String> q, String kind) {
        JsonObject u = tokenUser(q);
        JsonObject changes = null;
        try {
            JsonElement e = JsonParser.parseString(q.getOrDefault("changes", ""));
            changes = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            // reported below
        }
        String markerID = q.getOrDefault("markerID", "");
        String problem = u == null ? "Please log in to submit a site"
                : changes == null || changes.size() == 0 ? "No changes were submitted"
                : kind.equals("new") && q.getOrDefault("name", "").trim().isEmpty() ? "Please enter the name of the site"
                : kind.equals("edit") && find(markers, "ID", markerID) == null ? "Unknown site" : null;
        if (problem != null) {
            return errors(problem);
        }
        JsonObject s = obj("kind", kind, "markerID", markerID, "name", q.getOrDefault("name", ""), "userID", str(u, "id_user"));
        s.add("changes", changes);
        s.addProperty("date", now());
        submissions.add(s);
        return obj("success", "success");
    }

    private static JsonObject addTempImage(Map<String, String> q) {
        byte[] bytes = base64(q.get("file"));
        if (find(users, "id_user", q.getOrDefault("userID", "")) == null || bytes == null) {
            return errors(bytes == null ? "No image was received" : "Please log in to add photos");
        }
        String name = newName("temp", "temp_", ".jpg");
        files.put("temp/" + name, bytes);
        return obj("file", name, "title", q.getOrDefault("title", ""));
    }

    private static JsonObject deleteTempImage(Map<String, String> q) {
        if (tokenUser(q) == null) {
            return obj("errors", "Please log in again");
        }
        if (files.remove("temp/" + q.getOrDefault("file", "")) == null) {
            return obj("errors", "Image not found on server");
        }
        return obj("success", "success");
    }

    private static JsonObject addImageMarker(Map<String, String> q) {
        byte[] bytes = base64(q.get("file"));
        JsonObject u = find(users, "id_user", q.getOrDefault("userID", ""));
        JsonObject m = find(markers, "ID", q.getOrDefault("markerID", ""));
        if (u == null || m == null || bytes == null) {
            return errors(u == null ? "Please log in to add photos" : m == null ? "Unknown site" : "No image was received");
        }
        String name = newName("photos", str(m, "ID") + "_", ".jpg");
        files.put("photos/" + name, bytes);
        files.put("thumbs/" + name, bytes);
        JsonObject image = obj("file", name, "title", q.getOrDefault("title", ""), "userID", str(u, "id_user"));
        m.getAsJsonArray("_images").add(image);
        if (str(m, "thumb").isEmpty()) {
            m.addProperty("thumb", name);
            m.addProperty("_mod", now());
        }
        return obj("file", name);
    }

    /** The first name prefix + n + ext that no stored file and no picture of the sites or users has yet. */
    private static String newName(String folder, String prefix, String ext) {
        String name;
        do {
            name = prefix + (++counter) + ext;
        } while (files.containsKey(folder + "/" + name) || photoExists(name) || markerField("thumb", name)
                || userField("avatar", name) || userField("unitPic", name));
        return name;
    }

    private static JsonObject getUserImages(Map<String, String> q) {
        JsonArray ids = new JsonArray();
        for (JsonObject m : markers) {
            if (find(m.getAsJsonArray("_images"), "userID", q.getOrDefault("userID", "")) != null) {
                ids.add(str(m, "ID"));   // strings: MyListsActivity casts them to String
            }
        }
        JsonObject o = new JsonObject();
        o.add("markers", ids);
        return o;
    }

    private static JsonObject sendEmail(Map<String, String> q) {
        if (tokenUser(q) == null) {
            return errors("Please log in again");
        }
        Map<String, String> mail = new LinkedHashMap<>(q);
        mail.put("to", "support");
        mail.put("subject", "Contact form");
        mail.put("body", q.getOrDefault("contact-message", ""));
        outbox.add(mail);
        return obj("response", "success");
    }

    private static void mail(String to, String subject, String body) {
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        outbox.add(mail);
    }

    private static byte[] base64(String s) {
        try {
            byte[] b = s == null ? null : Base64.getMimeDecoder().decode(s);
            return b == null || b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- files

    private static List<String> iconNames(boolean pins) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : tables.getAsJsonArray("tblMarkerType")) {
            names.add(str(e.getAsJsonObject(), "ID") + ".png");
        }
        names.add("BLK.png");
        names.add("OFL.png");
        if (!pins) {
            for (JsonElement e : tables.getAsJsonArray("tblKey")) {
                String category = str(e.getAsJsonObject(), "category");
                names.add((category.equals("acsiRate") ? "acsi" : category) + "_" + str(e.getAsJsonObject(), "keyID") + ".png");
            }
        }
        return names;
    }

    private static byte[] stored(String key, boolean known, int width, int height) {
        byte[] b = files.get(key);
        return b != null ? b : known ? image(key, width, height) : null;
    }

    private static boolean markerField(String field, String value) {
        for (JsonObject m : markers) {
            if (!value.isEmpty() && str(m, field).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean userField(String field, String value) {
        for (JsonObject u : users) {
            if (!value.isEmpty() && str(u, field).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean photoExists(String name) {
        for (JsonObject m : markers) {
            for (JsonElement e : m.getAsJsonArray("_images")) {
                if (str(e.getAsJsonObject(), "file").equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] defaultImagesZip() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("default/", null);
        for (JsonObject m : markers) {
            String thumb = str(m, "thumb");
            if (!thumb.isEmpty()) {
                entries.put("default/" + thumb, stored("thumbs/" + thumb, true, 160, 120));
            }
        }
        return zip(entries);
    }

    private static byte[] tilesZip() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("tiles/", null);
        for (int z = 0; z <= 2; z++) {
            entries.put("tiles/" + z + "/", null);
            for (int x = 0; x < (1 << z); x++) {
                entries.put("tiles/" + z + "/" + x + "/", null);
                for (int y = 0; y < (1 << z); y++) {
                    entries.put("tiles/" + z + "/" + x + "/" + y + ".jpg", image(z + "/" + x + "/" + y + ".jpg", 256, 256));
                }
            }
        }
        return zip(entries);
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) {
                    zip.write(e.getValue());
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A small picture in a colour taken from the name: PNG, or JPEG for .jpg names. */
    private static byte[] image(String name, int width, int height) {
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        BufferedImage img = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() | 0xFF000000, true));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, jpeg ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small helpers

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Boolean) {
                o.addProperty((String) keysAndValues[i], (Boolean) v);
            } else {
                o.addProperty((String) keysAndValues[i], (String) v);
            }
        }
        return o;
    }

    private static JsonObject errors(String message) {
        JsonObject o = obj("response", "error");
        JsonArray a = new JsonArray();
        a.add(message);
        o.add("errors", a);
        return o;
    }

    private static JsonObject deletion(String key, Object id) {
        JsonObject d = new JsonObject();
        if (id instanceof Integer) {
            d.addProperty(key, (Integer) id);
        } else {
            d.addProperty(key, (String) id);
        }
        d.addProperty("_mod", now());
        return d;
    }

    /** The row as sent: a copy without the server's own "_" keys. */
    private static JsonObject pub(JsonObject row) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return o;
    }

    private static List<JsonObject> copies(List<JsonObject> rows) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : rows) {
            list.add(r.deepCopy());
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject find(Iterable<? extends JsonElement> rows, String key, String value) {
        for (JsonElement e : rows) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String tableName(String table, String idKey, String id, String nameKey) {
        JsonObject row = find(tables.getAsJsonArray(table), idKey, id);
        return row == null ? "" : str(row, nameKey);
    }

    private static String unitKeyID(String unitKey) {
        for (JsonElement e : tables.getAsJsonArray("tblKey")) {
            JsonObject k = e.getAsJsonObject();
            if (str(k, "category").equals("userUnit") && str(k, "unitKey").equals(unitKey)) {
                return str(k, "keyID");
            }
        }
        return null;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim().replace(',', '.'));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean inRange(String s, int low, int high) {
        try {
            int v = Integer.parseInt(s.trim());
            return v >= low && v <= high;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean validEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
