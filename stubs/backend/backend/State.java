// Stand-in for the Selbevan REST backend (not available here): the in-memory state the stand-in server
// works on, seeded from stubs/backend/seed.json (or the file named by -Dbackend.seed). Tests read and may
// change the public fields; BackendServer.state() hands this object out. Guard changes with synchronized(state).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class State {

    public static class Checkin {
        public int id, timeLimit;
        public String type;
        public String state = "SCHEDULED"; // SCHEDULED, INITIATED, STARTED, COMPLETED, MISSED
        public String audioCode = "";
        public long scheduledAt, initiatedAt, startedAt, endedAt;
        public JsonObject initiateBody, startBody, endBody, missedBody;
        public byte[] picture;
        public String pictureKey;

        public boolean isOpen() {
            return state.equals("SCHEDULED") || state.equals("INITIATED") || state.equals("STARTED");
        }
    }

    public static class VideoCall {
        public int id;
        public String sessionId, token;
        public String status = "REQUESTED"; // REQUESTED, RINGING, ACCEPTED, then DECLINED, COMPLETED, MISSED, CANCELLED, DROPPED
        public long requestedAt, endedAt;
        public final List<String> history = new ArrayList<>();
        public final List<JsonObject> locations = new ArrayList<>();

        public boolean isOpen() {
            return status.equals("REQUESTED") || status.equals("RINGING") || status.equals("ACCEPTED");
        }
    }

    public final JsonObject user, caseManager, preferences;
    public final String apiKey;
    public String apiVersion;
    public long clockToleranceMillis;
    public final long ringMillis;
    public final int timeLimit, audioCodeNumbers;
    public final Set<String> tokens = new HashSet<>();
    public boolean registered, frTrained, logRequired, questionnairePending;
    public String pushChannel, deviceType;
    public final JsonObject frSettings;
    public double purseCredit;
    public long purseSyncedAt, geofencesUpdatedAt;
    public final List<Checkin> checkins = new ArrayList<>();
    public final List<VideoCall> videoCalls = new ArrayList<>();
    public final List<JsonObject> geofences = new ArrayList<>(), billing = new ArrayList<>(), questions = new ArrayList<>();
    public final List<JsonObject> locations = new ArrayList<>(), currentLocations = new ArrayList<>(), breaches = new ArrayList<>();
    public final List<JsonObject> offlineCheckins = new ArrayList<>(), answers = new ArrayList<>(), logs = new ArrayList<>();
    public final List<JsonObject> registrations = new ArrayList<>(), pinRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    State(JsonObject seed) {
        long now = now();
        apiKey = seed.get("api_key").getAsString();
        apiVersion = seed.get("api_version").getAsString();
        clockToleranceMillis = seed.get("clock_tolerance_seconds").getAsLong() * 1000;
        ringMillis = seed.get("video_call_ring_seconds").getAsLong() * 1000;
        user = seed.getAsJsonObject("user");
        caseManager = seed.getAsJsonObject("case_manager");
        preferences = user.getAsJsonObject("user_preferences");
        frSettings = user.getAsJsonObject("fr_settings");
        registered = user.get("registered").getAsBoolean();
        frTrained = user.get("fr_trained").getAsBoolean();
        purseCredit = user.get("purse_credit").getAsDouble();
        questionnairePending = seed.get("questionnaire_enabled").getAsBoolean();
        purseSyncedAt = geofencesUpdatedAt = now;
        for (JsonElement e : seed.getAsJsonArray("geofences")) geofences.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("questions")) questions.add(e.getAsJsonObject());
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (JsonElement e : seed.getAsJsonArray("billing")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("due", today.plusDays(b.get("due_in_days").getAsLong()).toString());
            billing.add(b);
        }
        for (JsonElement e : seed.getAsJsonArray("past_checkins")) {
            JsonObject p = e.getAsJsonObject();
            Checkin c = new Checkin();
            c.id = p.get("id").getAsInt();
            c.type = "scheduled";
            c.state = p.get("status").getAsString();
            c.scheduledAt = now - p.get("days_ago").getAsLong() * 86400000L;
            c.endedAt = c.scheduledAt + 60000;
            checkins.add(c);
        }
        JsonObject next = seed.getAsJsonObject("checkin");
        timeLimit = next.get("time_limit_seconds").getAsInt();
        audioCodeNumbers = next.get("audio_code_numbers").getAsInt();
        scheduleCheckin(next.get("starts_in_seconds").getAsInt(), timeLimit, "scheduled").id = next.get("id").getAsInt();
    }

    public static State load() throws IOException {
        String path = System.getProperty("backend.seed", "stubs/backend/seed.json");
        return new State(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String format(long millis, String pattern) {
        if (millis == 0) return "";
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    public static String iso(long millis) {
        return format(millis, "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
    }

    /** Schedules a check-in that falls due startsInSeconds from now (negative: already running that long). */
    public synchronized Checkin scheduleCheckin(int startsInSeconds, int timeLimitSeconds, String type) {
        Checkin c = new Checkin();
        for (Checkin old : checkins) c.id = Math.max(c.id, old.id);
        c.id++;
        c.type = type;
        c.timeLimit = timeLimitSeconds;
        c.scheduledAt = now() + startsInSeconds * 1000L;
        checkins.add(c);
        return c;
    }

    /** The case manager asks for a video call; the app learns of it through GET checkin. */
    public synchronized VideoCall requestVideoCall() {
        VideoCall v = new VideoCall();
        v.id = videoCalls.size() + 1;
        v.requestedAt = now();
        v.history.add("REQUESTED");
        videoCalls.add(v);
        return v;
    }

    /** A call the app has not taken up within the ring time counts as missed. */
    public void expireCalls() {
        for (VideoCall v : videoCalls) {
            if ((v.status.equals("REQUESTED") || v.status.equals("RINGING")) && now() - v.requestedAt > ringMillis) {
                v.status = "MISSED";
                v.endedAt = v.requestedAt + ringMillis;
                v.history.add("MISSED");
            }
        }
    }

    public Checkin pendingCheckin() {
        for (Checkin c : checkins)
            if (c.isOpen() && c.scheduledAt <= now()) return c;
        return null;
    }

    public VideoCall lastCall() {
        return videoCalls.isEmpty() ? null : videoCalls.get(videoCalls.size() - 1);
    }

    /** Latest time a check-in (or call) ended with the given state, 0 if none. */
    public long lastCheckin(String withState) {
        return checkins.stream().filter(c -> c.state.equals(withState)).mapToLong(c -> c.endedAt).max().orElse(0);
    }

    public long lastCall(String withStatus) {
        return videoCalls.stream().filter(v -> v.status.equals(withStatus)).mapToLong(v -> v.endedAt).max().orElse(0);
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public String newAudioCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < audioCodeNumbers; i++) sb.append(i == 0 ? "" : ", ").append(random.nextInt(90) + 10);
        return sb.toString();
    }

    public static String billingStatus(JsonObject b) {
        if (b.get("paid").getAsBoolean()) return "Paid";
        int cmp = LocalDate.parse(b.get("due").getAsString()).compareTo(LocalDate.now(ZoneOffset.UTC));
        return cmp < 0 ? "Overdue" : cmp == 0 ? "Due Today" : "Due";
    }

    public double amountDue() {
        double due = 0;
        for (JsonObject b : billing) if (!b.get("paid").getAsBoolean()) due += b.get("amount").getAsDouble();
        return due;
    }

    public double purseBalance() {
        return Math.round((purseCredit - amountDue()) * 100) / 100.0;
    }

    /** The most pressing status among unpaid entries: Overdue, then Due Today, then Due ("" when nothing is owed). */
    public String purseStatus() {
        String worst = "";
        for (JsonObject b : billing) {
            String s = billingStatus(b);
            if (s.equals("Overdue") || (s.equals("Due Today") && !worst.equals("Overdue")) || (s.equals("Due") && worst.isEmpty()))
                worst = s;
        }
        return worst;
    }

    public JsonObject billingEvent(JsonObject b) {
        JsonObject e = new JsonObject();
        String date = LocalDate.parse(b.get("due").getAsString()).format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        e.addProperty("event_at", date);
        e.addProperty("amount", b.get("amount").getAsString());
        e.addProperty("status", billingStatus(b));
        e.addProperty("event_desc", b.get("desc").getAsString());
        e.addProperty("date", date);
        return e;
    }

    public JsonObject question(int id) {
        for (JsonObject q : questions) if (q.get("id").getAsInt() == id) return q;
        return null;
    }

    public static JsonObject option(JsonObject question, int id) {
        JsonArray options = question.has("options") ? question.getAsJsonArray("options") : new JsonArray();
        for (JsonElement o : options) if (o.getAsJsonObject().get("id").getAsInt() == id) return o.getAsJsonObject();
        return null;
    }
}
