// Stand-in for the app's real backend server, written for local runs and tests.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** In-memory state and endpoint logic; every request runs under this object's lock. */
final class Backend {
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Gson GSON = new Gson();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    private static final Set<String> GENDERS = Set.of("MALE", "FEMALE");
    private static final Set<String> TYPES = Set.of("MESSAGE", "KISS", "GIFT", "GIF");
    private static final Set<String> STATES =
            Set.of("NONE", "LIKE", "DISLIKE", "VISIT", "BLOCK", "SEND_FAVORITE", "MATCH");

    private static final class User {
        String id, username, email, password, gender = "FEMALE", birthday, country = "DE", city = "Berlin", distance;
        final List<String> images = new ArrayList<>();
        boolean online = true, support, booster, thor, cam;
        int coins = 100;
    }

    private static final class Msg {
        String id, senderId, receiverId, type, text, image;
        int price;
        long timestamp;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // token -> user id
    private final Map<String, String> relations = new HashMap<>();  // "from|to" -> state
    private final Map<String, Msg> messagesById = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();           // delivery order = timestamp order
    private final Map<String, byte[]> images = new HashMap<>();     // file name -> bytes
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> shopItems = loadShopItems();
    private long lastTimestamp;

    synchronized Reply handle(String method, String path, Map<String, String> q, String session, byte[] raw) {
        if (method.equals("GET") && path.startsWith("/images/")) return image(path.substring("/images/".length()));
        String route = method + " " + path;
        if (route.equals("POST /auth/register")) return register(json(raw));
        if (route.equals("POST /auth/login")) return login(json(raw));
        User me = session == null ? null : users.get(sessions.get(session));
        if (me == null) return error(401, 200);
        switch (route) {
            case "GET /user/me": return ok(userJson(me, me));
            case "POST /user/update": return update(me, json(raw));
            case "GET /users/get": return getUser(me, q.get("id"));
            case "GET /chat/icebreaker": return icebreaker(me, q.get("userId"));
            case "GET /messages": return page(me, q);
            case "POST /messages/send": return send(me, json(raw));
            case "GET /messages/since": return since(me, parseLong(q.get("after"), 0));
            case "GET /shop/items": return shop(q.get("type"));
            case "POST /relations": return relation(me, json(raw));
            case "POST /report": return report(me, json(raw));
            case "POST /purchase": return purchase(me, json(raw));
            case "POST /images/upload": return upload(me, (int) parseLong(q.get("slot"), -1), raw);
            default: return error(404, 404);
        }
    }

    // ---- accounts ----

    private Reply register(JsonObject b) {
        String email = trim(str(b, "email")), name = trim(str(b, "username"));
        String birthday = str(b, "birthday"), password = str(b, "newPassword");
        List<Integer> errors = new ArrayList<>();
        checkEmail(email, null, errors);
        if (invalidName(name)) errors.add(120);
        if (invalidBirthday(birthday)) errors.add(130);
        if (password == null || password.length() < 6) errors.add(102);
        if (!errors.isEmpty()) return error(400, errors);
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.email = email;
        u.username = name;
        u.birthday = birthday;
        u.password = password;
        if (oneOf(GENDERS, str(b, "gender"))) u.gender = str(b, "gender");
        users.put(u.id, u);
        return withSession(u);
    }

    private Reply login(JsonObject b) {
        String email = trim(str(b, "email")), password = str(b, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) return error(400, 100);
        User u = byEmail(email);
        if (u == null) return error(400, 101);
        if (!u.password.equals(password)) return error(400, 102);
        u.online = true;
        return withSession(u);
    }

    private Reply withSession(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("session", token);
        o.add("user", userJson(u, u));
        return ok(o);
    }

    private Reply update(User me, JsonObject b) {
        String email = trim(str(b, "email")), name = trim(str(b, "username"));
        String birthday = str(b, "birthday"), password = str(b, "newPassword");
        List<Integer> errors = new ArrayList<>();
        if (email != null) checkEmail(email, me, errors);
        if (name != null && invalidName(name)) errors.add(120);
        if (birthday != null && invalidBirthday(birthday)) errors.add(130);
        boolean newPassword = password != null && !password.isEmpty();
        if (newPassword && password.length() < 6) errors.add(102);
        if (!errors.isEmpty()) return error(400, errors);
        if (email != null) me.email = email;
        if (name != null) me.username = name;
        if (birthday != null) me.birthday = birthday;
        if (newPassword) me.password = password;
        if (oneOf(GENDERS, str(b, "gender"))) me.gender = str(b, "gender");
        if (str(b, "city") != null) me.city = str(b, "city");
        if (str(b, "country") != null) me.country = str(b, "country");
        return ok(userJson(me, me));
    }

    private void checkEmail(String email, User self, List<Integer> errors) {
        if (email == null || !EMAIL.matcher(email).matches()) errors.add(110);
        else if (byEmail(email) != null && byEmail(email) != self) errors.add(111);
    }

    private static boolean invalidName(String name) {
        return name == null || name.length() < 3;
    }

    private static boolean invalidBirthday(String birthday) {
        try {
            return LocalDate.parse(birthday, DAY).plusYears(18).isAfter(LocalDate.now());
        } catch (DateTimeParseException | NullPointerException e) {
            return true;
        }
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // ---- users and relations ----

    private Reply getUser(User me, String id) {
        User u = users.get(id);
        return u == null ? error(404, 404) : ok(userJson(u, me));
    }

    /** Another existing user, or null (unknown id or the requester's own id). */
    private User other(User me, String id) {
        User u = id == null ? null : users.get(id);
        return u == me ? null : u;
    }

    private String state(User from, User to) {
        return relations.getOrDefault(from.id + "|" + to.id, "NONE");
    }

    private Reply relation(User me, JsonObject b) {
        User other = other(me, str(b, "userId"));
        String state = str(b, "state");
        if (other == null) return error(404, 404);
        if (!oneOf(STATES, state)) return error(400, 404);
        if (state.equals("LIKE") && (state(other, me).equals("LIKE") || state(other, me).equals("MATCH"))) {
            state = "MATCH";
            relations.put(other.id + "|" + me.id, state);
        }
        if (state.equals("NONE")) relations.remove(me.id + "|" + other.id);
        else relations.put(me.id + "|" + other.id, state);
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        return ok(o);
    }

    private Reply report(User me, JsonObject b) {
        User other = other(me, str(b, "userId"));
        if (other == null) return error(404, 404);
        JsonObject entry = new JsonObject();
        entry.addProperty("from", me.id);
        entry.addProperty("userId", other.id);
        entry.addProperty("reason", str(b, "reason"));
        reports.add(entry);
        return ok(new JsonObject());
    }

    private Reply purchase(User me, JsonObject b) {
        JsonElement coins = b.get("coins");
        try {
            if (coins != null && coins.getAsInt() > 0) me.coins += coins.getAsInt();
        } catch (RuntimeException ignored) {
            // not a number: nothing credited
        }
        return ok(userJson(me, me));
    }

    // ---- chat ----

    private List<Msg> conversation(User a, User b) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if ((m.senderId.equals(a.id) && m.receiverId.equals(b.id))
                    || (m.senderId.equals(b.id) && m.receiverId.equals(a.id))) list.add(m);
        }
        return list;
    }

    private Reply icebreaker(User me, String userId) {
        User other = other(me, userId);
        if (other == null) return error(404, 404);
        JsonObject o = new JsonObject();
        o.addProperty("icebreaker", conversation(me, other).isEmpty());
        return ok(o);
    }

    private Reply page(User me, Map<String, String> q) {
        User other = other(me, q.get("userId"));
        if (other == null) return error(404, 404);
        List<Msg> conv = conversation(me, other);
        int end = conv.size();
        String before = q.get("before");
        if (before != null && !before.isEmpty()) {
            end = 0; // an unknown id gives an empty, fully loaded page
            for (int i = 0; i < conv.size(); i++) if (conv.get(i).id.equals(before)) end = i;
        }
        long limit = parseLong(q.get("limit"), 20);
        int start = (int) Math.max(0, end - (limit < 1 ? 20 : limit));
        JsonArray items = new JsonArray();
        for (Msg m : conv.subList(start, end)) items.add(view(m, me));
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.addProperty("allLoaded", start == 0);
        return ok(o);
    }

    private Reply send(User me, JsonObject b) {
        String id = str(b, "id");
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        Msg stored = messagesById.get(id);
        if (stored != null) return sendReply(me, view(stored, me));
        String type = str(b, "type") == null ? "MESSAGE" : str(b, "type");
        if (!TYPES.contains(type)) return error(400, 300);
        User other = other(me, str(b, "foreignUserId"));
        if (other == null || state(me, other).equals("BLOCK") || state(other, me).equals("BLOCK")) {
            return error(404, 404);
        }
        Msg m = new Msg();
        m.id = id;
        m.senderId = me.id;
        m.receiverId = other.id;
        m.type = type;
        m.text = str(b, "text");
        m.image = str(b, "image");
        m.price = price(type, m.image);
        if (me.coins >= m.price) {
            me.coins -= m.price;
            m.timestamp = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            messages.add(m);
            messagesById.put(id, m);
            return sendReply(me, view(m, me));
        }
        JsonObject echo = view(m, me);
        echo.addProperty("timestamp", parseLong(str(b, "timestamp"), 0));
        echo.addProperty("coinsToLow", true);
        echo.addProperty("failed", true);
        return sendReply(me, echo);
    }

    private int price(String type, String image) {
        JsonObject first = null;
        for (JsonObject item : shopItems) {
            if (!type.equals(str(item, "type"))) continue;
            if (image != null && image.equals(str(item, "image"))) return item.get("price").getAsInt();
            if (first == null) first = item;
        }
        return first == null ? 0 : first.get("price").getAsInt();
    }

    private Reply sendReply(User me, JsonObject message) {
        JsonObject o = new JsonObject();
        o.add("myUser", userJson(me, me));
        o.add("sentMessage", message);
        return ok(o);
    }

    private Reply since(User me, long after) {
        JsonArray list = new JsonArray();
        for (Msg m : messages) if (m.receiverId.equals(me.id) && m.timestamp > after) list.add(view(m, me));
        return ok(list);
    }

    private Reply shop(String type) {
        if (type != null && !TYPES.contains(type)) return error(400, 300);
        JsonArray list = new JsonArray();
        for (JsonObject item : shopItems) if (type == null || type.equals(str(item, "type"))) list.add(item.deepCopy());
        return ok(list);
    }

    // ---- images ----

    private Reply upload(User me, int slot, byte[] bytes) {
        String name = UUID.randomUUID() + ".png";
        images.put(name, bytes);
        if (slot >= 0 && slot < me.images.size()) me.images.set(slot, "/images/" + name);
        else me.images.add("/images/" + name);
        return ok(userJson(me, me));
    }

    private Reply image(String name) {
        byte[] bytes = name.startsWith("shop/") ? shopImage(name) : images.get(name);
        return bytes == null ? error(404, 404) : new Reply(200, "image/png", bytes);
    }

    /** The shop catalogue's images ship beside shop-items.json, under backend/shop/. */
    private static byte[] shopImage(String name) {
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream("backend/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- JSON ----

    private JsonObject userJson(User u, User viewer) {
        String relation = viewer == u ? "NONE" : state(viewer, u);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("email", u.email);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.addProperty("country", u.country);
        o.addProperty("city", u.city);
        o.addProperty("distance", u.distance);
        o.add("images", GSON.toJsonTree(u.images));
        o.addProperty("isOnline", u.online);
        o.addProperty("coinsCount", u.coins);
        o.addProperty("relation", relation);
        o.addProperty("favorite", relation.equals("SEND_FAVORITE") ? relation : "NONE");
        o.addProperty("support", u.support);
        o.addProperty("booster", u.booster);
        o.addProperty("thor", u.thor);
        o.addProperty("cam", u.cam);
        return o;
    }

    /** The message as seen by viewer: foreignUserId is the other user of the chat. */
    private static JsonObject view(Msg m, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("senderId", m.senderId);
        o.addProperty("foreignUserId", m.senderId.equals(viewer.id) ? m.receiverId : m.senderId);
        o.addProperty("type", m.type);
        o.addProperty("text", m.text);
        o.addProperty("image", m.image);
        o.addProperty("price", m.price);
        o.addProperty("timestamp", m.timestamp);
        o.addProperty("coinsToLow", false);
        o.addProperty("sending", false);
        o.addProperty("failed", false);
        return o;
    }

    private static Reply ok(JsonElement body) {
        return Reply.json(200, GSON.toJson(body));
    }

    private static Reply error(int status, int code) {
        return error(status, List.of(code));
    }

    private static Reply error(int status, List<Integer> codes) {
        JsonObject o = new JsonObject();
        o.add("errors", GSON.toJsonTree(codes));
        return Reply.json(status, GSON.toJson(o));
    }

    /** The request body as a JSON object; an empty or malformed body counts as {}. */
    private static JsonObject json(byte[] raw) {
        try {
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean oneOf(Set<String> values, String s) {
        return s != null && values.contains(s);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<JsonObject> loadShopItems() {
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream("backend/shop-items.json")) {
            if (in == null) throw new IllegalStateException("backend/shop-items.json is not on the class path");
            List<JsonObject> list = new ArrayList<>();
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("items").forEach(e -> list.add(e.getAsJsonObject()));
            return list;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
