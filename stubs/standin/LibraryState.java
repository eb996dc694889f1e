// Stands in for the back end of the library self-checkout web API: the libraries, patrons and
// items of library-data.json plus the state the real server keeps (checkout sessions with a
// simulated deactivation pad, curbside pickup requests, feedback, ratings, receipts).
// Every method that touches state is synchronized on this object; errors are thrown as ApiError.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers each API call from its request parameter map and changes the JSON data in place, so
 * checkouts and charged counts carry over from one session to the next. Patron-scoped calls go
 * through patron(), which matches library and patron case-insensitively and skips the PIN check
 * when using_sso is "1". It also keys sessions and pickups by "libraryCode|patronCode". checkOut
 * opens a session on the first item. Each later read through session() flips an item's deactivated
 * flag once, after deact_delay_ms, when simulate_deact is set, and restamps the session.
 * endSession discards the session. A pickup request whose status is 2 or lower blocks a new one.
 */
final class LibraryState {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Library fields in the data that only the server uses; never sent in the profile.
    private static final Set<String> SERVER_ONLY =
            Set.of("patrons", "items", "loan_days", "deact_delay_ms", "needs_update_url", "sso_patron");

    /** An error reply: an HTTP status and a JSON body {"message": ...} (304 has no body). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String message) {
            super(message);
            this.status = status;
            if (message != null) {
                body.addProperty("message", message);
            }
        }

        ApiError with(String key, JsonElement value) {
            body.add(key, value);
            return this;
        }
    }

    private record Lib(String code, JsonObject json) {}

    /** A patron who passed the checks, and the key of their session / pickup request. */
    private record Ctx(Lib lib, JsonObject patron, String code, String key) {}

    private static final class Session {
        final int id;
        String stamp;
        boolean itemReturn;
        final List<SessionItem> items = new ArrayList<>();

        Session(int id) {
            this.id = id;
        }
    }

    private static final class SessionItem {
        String code, title, type, dueDate;
        boolean deactivated, isReturn, flipped;
        long addedAt;
    }

    private static final class Pickup {
        int status;
        JsonObject request;
        LocalDateTime created, inProgress, inDelivery, completed, cancelled;
        String cancellationMessage;
    }

    private final JsonObject data;
    private final String baseUrl;
    private final boolean verbose;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pickup> pickups = new HashMap<>();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> ratings = new ArrayList<>();
    private String lastReceiptPrinter;
    private String lastSsoLibrary;
    private int nextSessionId = 1;
    private long lastStamp;

    LibraryState(JsonObject data, String baseUrl, boolean verbose) {
        this.data = data;
        this.baseUrl = baseUrl;
        this.verbose = verbose;
    }

    // ---- helpers ----

    static String param(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static String text(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    private static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private static JsonObject findByCode(JsonObject lib, String list, String code) {
        JsonArray arr = lib.getAsJsonArray(list);
        if (arr != null) {
            for (JsonElement e : arr) {
                if (text(e.getAsJsonObject(), "code", "").equalsIgnoreCase(code)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private void log(String line) {
        if (verbose) {
            System.err.println("[standin] " + line);
        }
    }

    /** A new time_stamp text, different from every earlier one. */
    private void stamp(Session s) {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        s.stamp = Long.toString(lastStamp);
    }

    private Lib library(Map<String, String> p) {
        String code = param(p, "library_code");
        JsonObject libs = data.getAsJsonObject("libraries");
        for (Map.Entry<String, JsonElement> e : libs.entrySet()) {
            if (e.getKey().equalsIgnoreCase(code)) {
                return new Lib(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        throw new ApiError(404, "Unknown library code");
    }

    private static JsonObject branchOf(Lib lib, String code) {
        return code.isEmpty() ? null : findByCode(lib.json, "branches", code);
    }

    /** Checks the patron of a patron-scoped call: 404 unknown, 401 bad PIN, 403 blocked. */
    private Ctx patron(Map<String, String> p) {
        Lib lib = library(p);
        JsonObject patron = findByCode(lib.json, "patrons", param(p, "patron_code"));
        if (patron == null) {
            throw new ApiError(404, "Unknown patron");
        }
        boolean sso = "1".equals(param(p, "using_sso"));
        if (bool(lib.json, "pin_required", false) && !sso
                && !param(p, "patron_pin").equals(text(patron, "pin", ""))) {
            throw new ApiError(401, "Invalid PIN");
        }
        if (patron.has("blocked")) {
            throw new ApiError(403, text(patron, "blocked", "Blocked"))
                    .with("amount_owing", patron.has("amount_owing") ? patron.get("amount_owing") : new JsonPrimitive(0));
        }
        String code = text(patron, "code", "");
        return new Ctx(lib, patron, code, lib.code + "|" + code);
    }

    /** Adds delta to a patron's charged count (a count of -1, unknown, stays -1). */
    private static void charge(JsonObject patron, int delta) {
        if (patron == null) {
            return;
        }
        long n = num(patron, "charged_items_count", 0);
        if (n >= 0) {
            patron.addProperty("charged_items_count", Math.max(0, n + delta));
        }
    }

    // ---- requests ----

    synchronized void record(String endpoint, Map<String, String> p) {
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        lastRequests.put(endpoint, o);
    }

    void checkKey(Map<String, String> p) {
        if (!text(data, "api_key", "").equals(p.get("api_key"))) {
            throw new ApiError(403, "Invalid API key");
        }
    }

    synchronized JsonObject lastRequest(Map<String, String> p) {
        JsonObject o = lastRequests.get(param(p, "endpoint"));
        return o == null ? new JsonObject() : o.deepCopy();
    }

    // ---- library profile ----

    synchronized JsonObject profile(Map<String, String> p) {
        Lib lib = library(p);
        if (lib.json.has("needs_update_url")) {
            throw new ApiError(426, "This library needs a newer version of the app.")
                    .with("app_url_android", lib.json.get("needs_update_url"));
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : lib.json.entrySet()) {
            if (!SERVER_ONLY.contains(e.getKey())) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        if (out.has("sso_provider")) {
            out.addProperty("sso_provider", text(out, "sso_provider", "").replace("<base_url>", baseUrl));
        }
        if (lib.json.has("sso_patron")) {
            lastSsoLibrary = lib.code;
        }
        return out;
    }

    /** {barcode, name} of the SSO patron: of library_code if given, else of the SSO library
     *  whose profile was fetched last, else of the first library with an sso_patron. */
    synchronized JsonObject ssoPatron(Map<String, String> p) {
        String code = param(p, "library_code");
        if (code.isEmpty()) {
            code = lastSsoLibrary;
        }
        if (code == null) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("libraries").entrySet()) {
                if (e.getValue().getAsJsonObject().has("sso_patron")) {
                    code = e.getKey();
                    break;
                }
            }
        }
        Lib lib = library(Map.of("library_code", code == null ? "" : code));
        JsonObject patron = findByCode(lib.json, "patrons", text(lib.json, "sso_patron", ""));
        if (patron == null) {
            throw new ApiError(404, "No single sign-on for this library");
        }
        JsonObject out = new JsonObject();
        out.addProperty("barcode", text(patron, "code", ""));
        out.addProperty("name", text(patron, "name", ""));
        return out;
    }

    /** The branch named by library_code + branch_code, or 404. */
    synchronized JsonObject branch(Map<String, String> p) {
        JsonObject b = branchOf(library(p), param(p, "branch_code"));
        if (b == null) {
            throw new ApiError(404, "Unknown branch");
        }
        return b;
    }

    // ---- patron ----

    synchronized JsonObject patronInfo(Map<String, String> p) {
        Ctx c = patron(p);
        JsonObject out = new JsonObject();
        for (String k : List.of("email", "name", "phone_number", "can_checkout", "can_checkin", "message",
                "charged_items_count", "hold_items_count", "unavailable_holds_count", "overdue_items_count",
                "recall_items_count", "fee_amount", "amount_owing")) {
            if (c.patron.has(k)) {
                out.add(k, c.patron.get(k).deepCopy());
            }
        }
        Pickup pk = pickups.get(c.key);
        if (pk != null) {
            JsonObject r = new JsonObject();
            r.addProperty("status", pk.status);
            out.add("curbside_pickup_request", r);
        }
        return out;
    }

    // ---- sessions ----

    /** The simulated pad: flips each item once deact_delay_ms after it was added. */
    private Session session(Ctx c) {
        Session s = sessions.get(c.key);
        if (s == null || !bool(c.lib.json, "simulate_deact", false)) {
            return s;
        }
        long now = System.currentTimeMillis(), delay = num(c.lib.json, "deact_delay_ms", 1500);
        boolean changed = false;
        for (SessionItem i : s.items) {
            if (!i.flipped && now - i.addedAt >= delay) {
                i.deactivated = !i.deactivated;
                i.flipped = true;
                changed = true;
            }
        }
        if (changed) {
            stamp(s);
        }
        return s;
    }

    private static JsonObject fields(Session s) {
        JsonObject o = new JsonObject();
        int off = 0;
        for (SessionItem i : s.items) {
            off += i.deactivated ? 1 : 0;
        }
        o.addProperty("session_id", s.id);
        o.addProperty("time_stamp", s.stamp);
        o.addProperty("item_return", s.itemReturn);
        o.addProperty("item_count_not_deactivated", s.items.size() - off);
        o.addProperty("item_count_deactivated", off);
        return o;
    }

    private static JsonObject itemJson(SessionItem i, Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("item_code", i.code);
        o.addProperty("title", i.title);
        o.addProperty("item_type", i.type);
        if (i.dueDate != null) {
            o.addProperty("due_date", i.dueDate);
        }
        o.addProperty("deactivated", i.deactivated);
        o.addProperty("item_return", s.itemReturn);
        return o;
    }

    synchronized JsonObject sessionItems(Map<String, String> p) {
        Session s = session(patron(p));
        JsonObject out = s == null ? new JsonObject() : fields(s);
        JsonArray items = new JsonArray();
        if (s != null) {
            s.items.forEach(i -> items.add(itemJson(i, s)));
        }
        out.add("items", items);
        return out;
    }

    synchronized JsonObject sessionTimestamp(Map<String, String> p) {
        Session s = session(patron(p));
        return s == null ? new JsonObject() : fields(s);
    }

    synchronized JsonObject checkOut(Map<String, String> p) {
        Ctx c = patron(p);
        Session s = session(c);
        JsonObject item = findByCode(c.lib.json, "items", param(p, "item_code"));
        if (item == null) {
            throw new ApiError(404, "Item not found");
        }
        boolean ret = "1".equals(param(p, "item_return"));
        String holder = text(item, "checked_out_to", "");
        if (ret) {
            if (holder.isEmpty()) {
                throw new ApiError(409, "Item is not checked out");
            }
            item.remove("checked_out_to");
            charge(findByCode(c.lib.json, "patrons", holder), -1);
        } else {
            if (!bool(c.patron, "can_checkout", true)) {
                throw new ApiError(403, "Checkout not allowed");
            }
            if (item.has("refuse")) {
                throw new ApiError(409, text(item, "refuse", "Item cannot be checked out"));
            }
            if (!holder.isEmpty() && !holder.equals(c.code)) {
                throw new ApiError(409, "Item is checked out to another patron");
            }
            if (holder.isEmpty()) {
                charge(c.patron, 1);
            }
            item.addProperty("checked_out_to", c.code);
        }
        if (s == null) {
            s = new Session(nextSessionId++);
            sessions.put(c.key, s);
        }
        SessionItem si = new SessionItem();
        si.code = text(item, "code", "");
        si.title = text(item, "title", "");
        si.type = text(item, "type", "BOOK");
        si.isReturn = ret;
        si.deactivated = ret;
        si.addedAt = System.currentTimeMillis();
        if (!ret) {
            si.dueDate = LocalDateTime.now().plusDays(num(c.lib.json, "loan_days", 21)).format(TIME);
        }
        s.items.removeIf(i -> i.code.equals(si.code));
        s.items.add(si);
        s.itemReturn = ret;
        stamp(s);
        JsonObject out = itemJson(si, s);
        fields(s).entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        if (item.has("notification")) {
            out.add("notification", item.get("notification").deepCopy());
        }
        return out;
    }

    /** Cancels a pending item: it leaves the session; a checkout is undone. */
    synchronized JsonObject checkIn(Map<String, String> p) {
        Ctx c = patron(p);
        if (!bool(c.lib.json, "supports_check_in", false)) {
            throw new ApiError(400, "Check-in not supported");
        }
        Session s = session(c);
        String code = param(p, "item_code");
        SessionItem si = s == null ? null
                : s.items.stream().filter(i -> i.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (si == null) {
            throw new ApiError(404, "Item not in session");
        }
        s.items.remove(si);
        JsonObject item = findByCode(c.lib.json, "items", si.code);
        if (!si.isReturn && item != null && c.code.equals(text(item, "checked_out_to", ""))) {
            item.remove("checked_out_to");
            charge(c.patron, -1);
        }
        stamp(s);
        return fields(s);
    }

    synchronized JsonObject endSession(Map<String, String> p) {
        Ctx c = patron(p);
        Session s = session(c);
        if (s == null) {
            throw new ApiError(404, "No active session");
        }
        String mac = param(p, "printer_mac");
        String printer = null;
        if (!mac.isEmpty()) {
            JsonObject b = branchOf(c.lib, param(p, "branch_code"));
            JsonObject printers = b == null ? null : b.getAsJsonObject("printers");
            if (printers != null) {
                printer = printers.keySet().stream().filter(mac::equalsIgnoreCase).findFirst().orElse(null);
            }
            if (printer == null) {
                throw new ApiError(400, "Unknown printer");
            }
            lastReceiptPrinter = printer;
        }
        sessions.remove(c.key);
        String email = param(p, "email");
        log("receipt for " + c.key + " (" + s.items.size() + " items) printer=" + printer + " email=" + email);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Thank you for using self-checkout");
        out.addProperty("receipt_sent", !email.isEmpty());
        return out;
    }

    // ---- feedback, rating, service points ----

    synchronized JsonObject feedback(Map<String, String> p) {
        if (param(p, "user_comments").isEmpty()) {
            throw new ApiError(400, "Please enter a message");
        }
        JsonObject f = new JsonObject();
        for (String k : List.of("user_comments", "user_contact", "user_type", "library_code", "patron_code")) {
            f.addProperty(k, param(p, k));
        }
        feedback.add(f);
        return new JsonObject();
    }

    synchronized JsonObject rating(Map<String, String> p) {
        int r;
        try {
            r = Integer.parseInt(param(p, "rating"));
        } catch (NumberFormatException e) {
            r = 0;
        }
        if (r < 1 || r > 5) {
            throw new ApiError(400, "Rating must be between 1 and 5");
        }
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        o.remove("api_key");
        ratings.add(o);
        return new JsonObject();
    }

    synchronized JsonObject servicePoints(Map<String, String> p) {
        String version = text(data, "service_points_version", "");
        if (version.equals(p.get("version"))) {
            throw new ApiError(304, null);
        }
        JsonObject out = new JsonObject();
        out.addProperty("version", version);
        out.add("points", data.getAsJsonObject("service_points").deepCopy());
        return out;
    }

    synchronized JsonObject libraryCodeForServicePoint(Map<String, String> p) {
        JsonElement lib = data.getAsJsonObject("service_point_libraries").get(param(p, "service_point"));
        if (lib == null) {
            throw new ApiError(404, "Unknown service point");
        }
        JsonObject out = new JsonObject();
        out.add("library_code", lib.deepCopy());
        return out;
    }

    // ---- curbside pickup ----

    synchronized JsonObject newPickupRequest(Map<String, String> p) {
        Ctx c = patron(p);
        JsonObject b = branchOf(c.lib, param(p, "branch_code"));
        if (!bool(b, "curbside_pickup", false)) {
            throw new ApiError(400, "Curbside pickup is not offered at this branch");
        }
        if (param(p, "instructions").isEmpty()) {
            throw new ApiError(400, "Please tell us where you are parked");
        }
        Pickup old = pickups.get(c.key);
        if (old != null && old.status <= 2) {
            throw new ApiError(409, "You already have a pickup request");
        }
        Pickup pk = new Pickup();
        pk.request = new JsonObject();
        p.forEach(pk.request::addProperty);
        pk.request.remove("api_key");
        pk.request.remove("patron_pin");
        pk.created = LocalDateTime.now();
        pickups.put(c.key, pk);
        return new JsonObject();
    }

    synchronized JsonObject activePickupRequest(Map<String, String> p) {
        Ctx c = patron(p);
        Pickup pk = pickups.get(c.key);
        JsonObject out = new JsonObject();
        if (pk == null) {
            out.addProperty("status", -1);
            return out;
        }
        for (String k : List.of("latitude", "longitude", "accuracy")) {
            if (!param(p, k).isEmpty()) {
                pk.request.addProperty(k, param(p, k));
            }
        }
        out.addProperty("status", pk.status);
        String[] names = {"created_at", "in_progress_at", "in_delivery_at", "completed_at", "cancelled_at"};
        LocalDateTime[] times = {pk.created, pk.inProgress, pk.inDelivery, pk.completed, pk.cancelled};
        for (int i = 0; i < names.length; i++) {
            if (times[i] != null) {
                out.addProperty(names[i], times[i].format(TIME));
            }
        }
        if (pk.cancellationMessage != null) {
            out.addProperty("cancellation_message", pk.cancellationMessage);
        }
        return out;
    }

    synchronized JsonObject closeActivePickupRequest(Map<String, String> p) {
        Ctx c = patron(p);
        if (pickups.remove(c.key) == null) {
            throw new ApiError(404, "No pickup request");
        }
        log("pickup request of " + c.key + ("1".equals(param(p, "cancel")) ? " cancelled" : " completed"));
        return new JsonObject();
    }

    /** Staff side (never called by the app): moves a patron's pickup request along. */
    synchronized JsonObject staffPickupStatus(Map<String, String> p) {
        Lib lib = library(p);
        JsonObject patron = findByCode(lib.json, "patrons", param(p, "patron_code"));
        if (patron == null) {
            throw new ApiError(404, "Unknown patron");
        }
        String key = lib.code + "|" + text(patron, "code", "");
        Pickup pk = pickups.get(key);
        if (pk == null) {
            throw new ApiError(404, "No pickup request");
        }
        int status;
        try {
            status = Integer.parseInt(param(p, "status"));
        } catch (NumberFormatException e) {
            status = 0;
        }
        LocalDateTime now = LocalDateTime.now();
        switch (status) {
            case -1 -> pickups.remove(key);
            case 1 -> pk.inProgress = now;
            case 2 -> pk.inDelivery = now;
            case 3 -> pk.completed = now;
            case 4 -> {
                pk.cancelled = now;
                String msg = param(p, "cancellation_message");
                pk.cancellationMessage = msg.isEmpty() ? null : msg;
            }
            default -> throw new ApiError(400, "Status must be 1..4 or -1");
        }
        pk.status = status;
        return new JsonObject();
    }
}
