// Stand-in for the Selbevan REST backend (not available here): the endpoints under /api/mobile/v1/ that the
// app's services call, and the case manager's /api/web/v1/ (checkin, which the app calls in sales mode; video_call
// and video_call/cancelled, with which a test or a person starts and cancels a call). Success is HTTP 200 with the payload under
// "result" (POST video_call/ answers at the top level, as the app's VideoSession reads it); failures carry
// error.message (inside "result" when a result goes with them). 403 bad token/key, 406 unsupported Version
// header, 412 device clock off, 400 a request the state does not allow, 601/619 a missed/cancelled video call.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Api {

    static class Failure extends RuntimeException {
        final int code;
        final JsonObject body = new JsonObject();

        Failure(int code, String message, JsonObject result) {
            super(message);
            this.code = code;
            (result == null ? body : result).add("error", obj("message", message));
            if (result != null) body.add("result", result);
        }
    }

    static class Part {
        String fileName;
        byte[] data;
    }

    private static final Pattern CHECKIN_STEP = Pattern.compile("checkin/(\\d+)/(start|end|missed)");
    private static final Pattern CALL_STATUS = Pattern.compile("video_call/(accepted|declined|completed|missed|cancelled|dropped)");

    private final State state;
    private final String root;

    Api(State state, String root) {
        this.state = state;
        this.root = root;
    }

    static Failure fail(int code, String message) {
        return new Failure(code, message, null);
    }

    private static JsonObject ok(JsonElement result) {
        return obj("result", result);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], v == null ? "" : v.toString());
        }
        return o;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    JsonObject handle(boolean web, String method, String route, String query, Headers h, byte[] raw) {
        if (!state.apiVersion.equals(h.getFirst("Version")))
            throw fail(406, "This version of the app is no longer supported. Please update it.");
        long deviceTime;
        try {
            deviceTime = Long.parseLong(h.getFirst("DEVICE_TIME"));
        } catch (RuntimeException e) {
            deviceTime = Long.MIN_VALUE / 2;
        }
        if (Math.abs(State.now() - deviceTime) > state.clockToleranceMillis)
            throw fail(412, "The date and time of your device are not correct.");
        String token = h.getFirst("X-ACCESS-TOKEN");
        state.expireCalls();
        if (web) {
            if (token == null || !token.equals(str(state.caseManager, "access_token")))
                throw fail(403, "Access denied.");
            if (!str(body(raw), "enrollee_user_id").equals(str(state.user, "id"))) throw fail(400, "Unknown enrollee.");
            switch (method + " " + route) {
                case "POST checkin": return manualCheckin(body(raw));
                case "POST video_call": return ok(obj("video_call_id", state.requestVideoCall().id));
                case "POST video_call/cancelled": // the case manager hangs up before the call is answered
                    State.VideoCall v = state.lastCall();
                    if (v == null || !v.isOpen()) throw fail(400, "There is no open video call.");
                    v.status = "CANCELLED";
                    v.history.add(v.status);
                    v.endedAt = State.now();
                    return ok(obj("video_call_id", v.id, "status", v.status));
                default: throw fail(404, "Not found: " + method + " " + route);
            }
        }
        boolean open = route.equals("signin") || route.startsWith("user/pin/") || route.equals("device/register");
        boolean signedIn = token != null && state.tokens.contains(token);
        if (!signedIn && !(open && token == null && state.apiKey.equals(h.getFirst("X-API-KEY"))))
            throw fail(403, "Access denied: please sign in again.");

        switch (method + " " + route) {
            case "POST signin": return signin(body(raw));
            case "POST device/register": return registerDevice(body(raw));
            case "POST logout": state.tokens.remove(token); return ok(obj("message", "Signed out"));
            case "GET checkin": return checkin();
            case "PUT checkin/initiate": return initiate(body(raw));
            case "POST checkins": return offlineCheckins(json(raw));
            case "GET geofence": return geofences();
            case "POST geofence": return breaches(body(raw));
            case "POST user/queue_location": return queueLocations(body(raw));
            case "POST current_location": return currentLocation(body(raw));
            case "GET questions": return ok(toArray(state.questions));
            case "POST questionnaires": case "PUT questionnaires": return answers(body(raw));
            case "GET user/summary": return summary();
            case "GET billing_status": return billingStatus();
            case "GET sync_purse_balance": state.purseSyncedAt = State.now(); return ok(purse(new JsonObject()));
            case "GET currentdatetime": return ok(obj("datetime", State.iso(State.now()), "timestamp", State.now()));
            case "PUT user/register": return register(query, h.getFirst("Content-Type"), raw);
            case "POST user/send_log": return sendLog(body(raw));
            case "POST video_call": case "POST video_call/": return startCall(body(raw));
            case "GET video_call/status":
                State.VideoCall v = state.lastCall();
                return ok(v == null ? obj("video_call_id", 0, "status", "") : obj("video_call_id", v.id, "status", v.status));
            default:
        }
        Matcher m = CHECKIN_STEP.matcher(route);
        if (method.equals("PUT") && m.matches())
            return checkinStep(Integer.parseInt(m.group(1)), m.group(2), body(raw));
        m = CALL_STATUS.matcher(route);
        if (method.equals("POST") && m.matches()) return updateCall(m.group(1), body(raw));
        if (method.equals("GET") && route.startsWith("user/pin/")) return requestPin(route.substring(9));
        throw fail(404, "Not found: " + method + " " + route);
    }

    private static JsonElement json(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw fail(400, "The request body is not valid JSON.");
        }
    }

    private static JsonObject body(byte[] raw) {
        JsonElement e = json(raw);
        if (!e.isJsonObject()) throw fail(400, "The request body must be a JSON object.");
        return e.getAsJsonObject();
    }

    private static JsonArray toArray(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o.deepCopy());
        return a;
    }

    private JsonObject signin(JsonObject b) {
        if (!digits(str(state.user, "phone_number")).equals(digits(str(b, "phone_number")))
                || !str(state.user, "pin").equals(str(b, "pin_code")))
            throw fail(400, "The phone number or PIN is not correct.");
        String token = state.randomHex(16);
        state.tokens.add(token);
        if (!str(b, "device_push_token").isEmpty()) {
            state.pushChannel = str(b, "device_push_token");
            state.deviceType = str(b, "device_type");
        }
        JsonObject u = state.user, cm = state.caseManager;
        JsonObject p = obj("id", u.get("id").getAsInt(), "access_token", token, "username", str(u, "username"),
                "first_name", str(u, "first_name"), "last_name", str(u, "last_name"), "email", str(u, "email"),
                "cellphone", str(u, "phone_number"),
                "last_checkin", State.iso(state.lastCheckin("COMPLETED")), "last_checkin_missed", State.iso(state.lastCheckin("MISSED")),
                "is_user_registered", state.registered, "fr_enabled", u.get("fr_enabled").getAsBoolean(), "fr_trained", state.frTrained,
                "fr_settings", state.frSettings.deepCopy(),
                "user_activation", obj("enrollee_pay_enabled", u.get("enrollee_pay_enabled").getAsBoolean()),
                "case_manager_updated_at", str(cm, "updated_at"), "case_manager_email", str(cm, "email"),
                "case_manager_first_name", str(cm, "first_name"), "case_manager_last_name", str(cm, "last_name"),
                "facility_name", str(cm, "facility_name"), "user_preferences", state.preferences.deepCopy());
        return ok(status(p));
    }

    /** The CheckinStatus fields: outcome, message and time of the latest check-in and of the latest video call. */
    private JsonObject status(JsonObject o) {
        long done = state.lastCheckin("COMPLETED"), missed = state.lastCheckin("MISSED");
        boolean ok = done >= missed;
        o.addProperty("status_checkin", done + missed == 0 ? "" : ok ? "Completed" : "Missed");
        o.addProperty("status_message_checkin", done + missed == 0 ? "" : ok ? "Check-in completed" : "Check-in missed");
        o.addProperty("last_checkin_time", State.iso(Math.max(done, missed)));
        long call = state.lastCall("COMPLETED");
        long lost = Math.max(state.lastCall("MISSED"), Math.max(state.lastCall("DECLINED"), state.lastCall("DROPPED")));
        ok = call >= lost;
        o.addProperty("status_call", call + lost == 0 ? "" : ok ? "Completed" : "Missed");
        o.addProperty("status_message_call", call + lost == 0 ? "" : ok ? "Video call completed" : "Video call missed");
        o.addProperty("last_call_time", State.iso(Math.max(call, lost)));
        return o;
    }

    private JsonObject purse(JsonObject o) {
        o.addProperty("purse_balance", state.purseBalance());
        o.addProperty("purse_balance_status", state.purseStatus());
        o.addProperty("is_stale_balance", State.now() - state.purseSyncedAt > 86400000L);
        return o;
    }

    private JsonObject registerDevice(JsonObject b) {
        if (!str(b, "user_id").equals(str(state.user, "id"))) throw fail(400, "The device does not belong to this user.");
        if (str(b, "device_push_token").isEmpty()) throw fail(400, "device_push_token is missing.");
        state.pushChannel = str(b, "device_push_token");
        state.deviceType = str(b, "device_type");
        return ok(obj("device_push_token", state.pushChannel));
    }

    private JsonObject requestPin(String phone) {
        if (!digits(str(state.user, "phone_number")).equals(digits(phone)))
            throw fail(400, "No account is registered with this phone number.");
        state.pinRequests.add(obj("phone_number", digits(phone), "requested_at", State.iso(State.now())));
        return ok(obj("message", "Your PIN has been sent to your phone by text message."));
    }

    private JsonObject checkin() {
        State.Checkin c = state.pendingCheckin();
        long now = State.now();
        JsonObject o = obj("checkin_id", c == null ? 0 : c.id,
                "time_elapsed", c == null ? 0 : (now - c.scheduledAt) / 1000,
                "checkin_time_limit", c == null ? 0 : c.timeLimit,
                "audio_code", c == null ? "" : c.audioCode,
                "last_checkin_initiated", c == null ? "" : State.iso(c.initiatedAt),
                "last_checkin", State.iso(state.lastCheckin("COMPLETED")),
                "last_checkin_missed", State.iso(state.lastCheckin("MISSED")),
                "last_geofence_updated_at", State.iso(state.geofencesUpdatedAt),
                "log_required", state.logRequired,
                "is_video_call_required", state.lastCall() != null && state.lastCall().status.equals("REQUESTED"),
                "questionnaire_enabled", state.questionnairePending && !state.questions.isEmpty(),
                "user_preferences", state.preferences.deepCopy(),
                // the person and case manager, which the app refreshes from this answer when case_manager_updated_at changes
                "first_name", str(state.user, "first_name"), "last_name", str(state.user, "last_name"), "email", str(state.user, "email"),
                "cellphone", str(state.user, "phone_number"), "case_manager_updated_at", str(state.caseManager, "updated_at"),
                "case_manager_email", str(state.caseManager, "email"), "case_manager_first_name", str(state.caseManager, "first_name"),
                "case_manager_last_name", str(state.caseManager, "last_name"), "facility_name", str(state.caseManager, "facility_name"));
        if (c != null) o.addProperty("created_at", State.format(c.scheduledAt, "yyyy-MM-dd HH:mm:ss z"));
        for (int i = state.checkins.size() - 1; i >= 0; i--) {
            if (state.checkins.get(i).pictureKey != null) {
                o.addProperty("previous_image", root + "images/" + state.checkins.get(i).pictureKey + ".jpg");
                break;
            }
        }
        return ok(status(purse(o)));
    }

    private JsonObject initiate(JsonObject b) {
        State.Checkin c = state.pendingCheckin();
        if (c == null) throw fail(400, "There is no check-in to start.");
        if (c.state.equals("SCHEDULED")) {
            c.state = "INITIATED";
            c.initiatedAt = State.now();
        }
        c.initiateBody = b;
        return ok(obj("checkin_id", c.id, "last_checkin_initiated", State.iso(c.initiatedAt)));
    }

    private JsonObject checkinStep(int id, String step, JsonObject b) {
        State.Checkin c = null;
        for (State.Checkin x : state.checkins) if (x.id == id) c = x;
        long now = State.now();
        if (c == null || !c.isOpen() || c.scheduledAt > now) throw fail(400, "Check-in " + id + " is not open.");
        long elapsed = (now - c.scheduledAt) / 1000;
        if (step.equals("start")) {
            if (elapsed >= c.timeLimit) throw fail(400, "The time for check-in " + id + " has run out.");
            if (c.audioCode.isEmpty()) c.audioCode = state.newAudioCode();
            if (c.initiatedAt == 0) c.initiatedAt = now;
            if (c.startedAt == 0) c.startedAt = now;
            c.state = "STARTED";
            c.startBody = b;
            return ok(obj("checkin_id", id, "audio_code", c.audioCode));
        }
        if (step.equals("end")) {
            if (!c.state.equals("STARTED")) throw fail(400, "Check-in " + id + " has not been started.");
            if (str(b, "audio").isEmpty()) throw fail(400, "The check-in has no audio recording.");
            JsonElement pictures = b.get("pictures");
            if (pictures != null && pictures.isJsonArray() && pictures.getAsJsonArray().size() > 0
                    && pictures.getAsJsonArray().get(0).isJsonPrimitive()) {
                try {
                    c.picture = Base64.getMimeDecoder().decode(pictures.getAsJsonArray().get(0).getAsString());
                    c.pictureKey = state.randomHex(12);
                } catch (IllegalArgumentException e) {
                    throw fail(400, "The check-in picture is not valid base64.");
                }
            }
            c.state = "COMPLETED";
            c.endedAt = now;
            c.endBody = b;
            return ok(obj("checkin_id", id, "status", "Completed", "created_at", State.iso(now),
                    "last_checkin_missed", State.iso(state.lastCheckin("MISSED")), "time_elapsed", elapsed));
        }
        c.state = "MISSED";
        c.endedAt = now;
        c.missedBody = b;
        return ok(obj("checkin_id", id, "status", "Missed", "last_checkin_missed", State.iso(now), "time_elapsed", elapsed));
    }

    private JsonObject manualCheckin(JsonObject b) {
        for (State.Checkin c : state.checkins)
            if (c.isOpen()) throw fail(400, "Check-in " + c.id + " is still open.");
        State.Checkin c = state.scheduleCheckin(0, state.timeLimit, str(b, "type").isEmpty() ? "manual" : str(b, "type"));
        return ok(obj("checkin_id", c.id));
    }

    private JsonObject offlineCheckins(JsonElement body) {
        if (!body.isJsonArray()) throw fail(400, "The request body must be a JSON array of check-ins.");
        Set<String> known = new HashSet<>();
        for (JsonObject o : state.offlineCheckins) known.add(str(o, "reference_id"));
        JsonArray saved = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject() || str(e.getAsJsonObject(), "reference_id").isEmpty()) continue;
            JsonObject o = e.getAsJsonObject().deepCopy();
            String ref = str(o, "reference_id");
            if (known.add(ref)) {
                o.addProperty("received_at", State.iso(State.now()));
                state.offlineCheckins.add(o);
            }
            saved.add(ref);
        }
        return ok(obj("saved_reference_ids", saved));
    }

    private JsonObject geofences() {
        JsonArray a = toArray(state.geofences);
        for (JsonElement e : a) e.getAsJsonObject().addProperty("remaining_time", 0);
        return ok(a);
    }

    private JsonObject breaches(JsonObject b) {
        if (!b.has("geofences") || !b.get("geofences").isJsonArray()) throw fail(400, "geofences is missing.");
        Set<String> known = new HashSet<>();
        for (JsonObject o : state.breaches) known.add(str(o, "device_breach_id"));
        JsonArray saved = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("geofences")) {
            if (!e.isJsonObject() || str(e.getAsJsonObject(), "device_breach_id").isEmpty()) continue;
            String id = str(e.getAsJsonObject(), "device_breach_id"); // echoed exactly as the app wrote it
            if (known.add(id)) state.breaches.add(e.getAsJsonObject().deepCopy());
            saved.add(id);
        }
        return ok(obj("device_breach_ids", saved));
    }

    private JsonObject queueLocations(JsonObject b) {
        if (!b.has("locations") || !b.get("locations").isJsonArray()) throw fail(400, "locations is missing.");
        int n = 0;
        for (JsonElement e : b.getAsJsonArray("locations")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("offset", str(b, "offset"));
            state.locations.add(o);
            n++;
        }
        return ok(obj("saved", n));
    }

    private JsonObject currentLocation(JsonObject b) {
        JsonObject loc = b.has("location") && b.get("location").isJsonObject() ? b.getAsJsonObject("location") : b;
        if (!loc.has("latitude") || !loc.has("longitude")) throw fail(400, "The location has no latitude or longitude.");
        state.currentLocations.add(loc.deepCopy());
        return ok(obj("saved", 1));
    }

    private JsonObject answers(JsonObject b) {
        if (!b.has("responses") || !b.get("responses").isJsonArray()) throw fail(400, "responses is missing.");
        Set<Integer> answered = new HashSet<>();
        for (JsonElement e : b.getAsJsonArray("responses")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject q = state.question(r.has("question_id") ? r.get("question_id").getAsInt() : 0);
            if (q == null) throw fail(400, "Unknown question " + str(r, "question_id") + ".");
            JsonObject option = null;
            if (r.has("option_id")) {
                option = State.option(q, r.get("option_id").getAsInt());
                if (option == null) throw fail(400, "Unknown option " + str(r, "option_id") + ".");
            }
            int limit = option != null && option.get("requires_additional_info").getAsBoolean()
                    ? option.get("text_limit").getAsInt() : q.get("text_limit").getAsInt();
            if (limit > 0 && str(r, "response").length() > limit)
                throw fail(400, "The answer to question " + q.get("id") + " is longer than " + limit + " characters.");
            if (option != null || !str(r, "response").isEmpty()) answered.add(q.get("id").getAsInt());
        }
        for (JsonObject q : state.questions)
            if (q.get("is_mandatory").getAsBoolean() && !answered.contains(q.get("id").getAsInt()))
                throw fail(400, "Question " + q.get("id") + " must be answered.");
        JsonObject saved = b.deepCopy();
        saved.addProperty("received_at", State.iso(State.now()));
        state.answers.add(saved);
        state.questionnairePending = false;
        return ok(obj("questionnaire_id", state.answers.size()));
    }

    private static JsonObject section(String title, String... nameValues) {
        JsonArray data = new JsonArray();
        for (int i = 0; i < nameValues.length; i += 2) data.add(obj("name", nameValues[i], "value", nameValues[i + 1]));
        return obj("title", title, "data", data);
    }

    private static String shown(long millis) {
        return millis == 0 ? "--" : State.format(millis, "MM/dd/yyyy hh:mm a");
    }

    static String money(double amount) {
        return String.format("%s$%.2f", amount < 0 ? "-" : "", Math.abs(amount));
    }

    private JsonObject summary() {
        Map<String, Integer> counts = new HashMap<>();
        for (State.Checkin c : state.checkins) counts.merge(c.state, 1, Integer::sum);
        for (State.VideoCall v : state.videoCalls) counts.merge("CALL_" + v.status, 1, Integer::sum);
        JsonArray a = new JsonArray();
        a.add(section("Check-ins", "Completed", "" + counts.getOrDefault("COMPLETED", 0),
                "Missed", "" + counts.getOrDefault("MISSED", 0), "Voluntary", "" + state.offlineCheckins.size(),
                "Last check-in", shown(state.lastCheckin("COMPLETED")), "Last missed", shown(state.lastCheckin("MISSED"))));
        a.add(section("Video calls", "Completed", "" + counts.getOrDefault("CALL_COMPLETED", 0),
                "Missed", "" + (counts.getOrDefault("CALL_MISSED", 0) + counts.getOrDefault("CALL_DECLINED", 0)
                        + counts.getOrDefault("CALL_DROPPED", 0))));
        a.add(section("Account", "Amount due", money(state.amountDue()),
                "Purse balance", money(state.purseBalance())));
        return ok(a);
    }

    private JsonObject billingStatus() {
        JsonArray due = new JsonArray(), all = new JsonArray();
        for (JsonObject b : state.billing) {
            if (!b.get("paid").getAsBoolean()) due.add(state.billingEvent(b));
            all.add(state.billingEvent(b));
        }
        return ok(obj("billing_due", obj("title", "Amount due", "data", due),
                "billing_events", obj("title", "Billing history", "data", all)));
    }

    private JsonObject register(String query, String contentType, byte[] raw) {
        JsonObject r = obj("received_at", State.iso(State.now()), "fr_flow", query != null && query.contains("fr_flow=true"));
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Map<String, Part> parts = multipart(raw, contentType);
            Part video = parts.get("video");
            if (video == null || video.data.length == 0) throw fail(400, "The enrolment video is missing.");
            r.addProperty("video_file_name", video.fileName);
            r.addProperty("video_size", video.data.length);
            r.addProperty("pictures", parts.containsKey("pictures") ? new String(parts.get("pictures").data, StandardCharsets.UTF_8) : "");
            state.frTrained = true;
        } else {
            if (raw.length == 0) throw fail(400, "The enrolment pictures are missing.");
            r.addProperty("body", new String(raw, StandardCharsets.UTF_8));
        }
        state.registrations.add(r);
        state.registered = true;
        return ok(obj("is_user_registered", true, "fr_trained", state.frTrained));
    }

    static Map<String, Part> multipart(byte[] raw, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) throw fail(400, "The multipart body has no boundary.");
        String text = new String(raw, StandardCharsets.ISO_8859_1); // one char per byte
        Map<String, Part> parts = new HashMap<>();
        for (String chunk : text.split("--" + Pattern.quote(m.group(1)))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = chunk.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Part p = new Part();
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            p.fileName = file.find() ? file.group(1) : null;
            String content = chunk.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            p.data = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), p);
        }
        return parts;
    }

    private JsonObject sendLog(JsonObject b) {
        String log;
        try {
            log = new String(Base64.getMimeDecoder().decode(str(b, "device_log")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw fail(400, "device_log is not valid base64.");
        }
        if (log.isEmpty()) throw fail(400, "device_log is empty.");
        state.logs.add(obj("file_name", str(b, "file_name"), "device_type", str(b, "device_type"), "log", log,
                "received_at", State.iso(State.now())));
        state.logRequired = false;
        return ok(obj("message", "Log received"));
    }

    private JsonObject startCall(JsonObject b) {
        State.VideoCall v = state.lastCall();
        if (v != null && (v.status.equals("CANCELLED") || v.status.equals("MISSED")))
            throw new Failure(v.status.equals("CANCELLED") ? 619 : 601,
                    v.status.equals("CANCELLED") ? "The case manager cancelled the call." : "The call was missed.",
                    obj("video_call_id", v.id, "status", v.status));
        if (v == null || !v.isOpen()) throw fail(400, "No video call has been requested.");
        if (v.status.equals("REQUESTED")) {
            v.status = "RINGING";
            v.history.add("RINGING");
            v.sessionId = "session-" + state.randomHex(12);
            v.token = "token-" + state.randomHex(24);
        }
        if (b.has("location")) v.locations.add(b.deepCopy());
        return obj("video_call_id", v.id, "session_id", v.sessionId, "token", v.token,
                "case_manager", (str(state.caseManager, "first_name") + " " + str(state.caseManager, "last_name")).trim());
    }

    private JsonObject updateCall(String status, JsonObject b) {
        State.VideoCall v = state.lastCall();
        if (v == null) throw fail(400, "There is no video call.");
        if (b.has("location")) v.locations.add(b.deepCopy());
        if (v.isOpen()) { // a call that already ended keeps its outcome; the app reads it back from "status"
            v.status = status.toUpperCase();
            v.history.add(v.status);
            if (!v.isOpen()) v.endedAt = State.now();
        }
        return ok(obj("video_call_id", v.id, "status", v.status));
    }
}
