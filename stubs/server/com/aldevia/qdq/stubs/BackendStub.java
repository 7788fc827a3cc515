/*
 * Stand-in for the app's backend web service, the ".../webservices/v2/" API that
 * com.aldevia.qdq.utils.WebService calls. It serves the content in stubs/server/content.json and
 * keeps what users do (accounts, planners, records, forum) in memory. It never makes a user's
 * subscription "active" and refuses claims of store purchases, which it cannot verify.
 */
package com.aldevia.qdq.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class BackendStub {

    private static final String ROOT = "/webservices/v2/";
    private static final String[] USER_FIELDS = {"email", "first_name", "last_name", "gender", "dob", "height", "weight",
            "workout_location", "fitness_activity", "fitness_goal", "newsletter_signed_up", "diet_fish", "diet_nuts",
            "diet_meat", "diet_fruit", "diet_dairy", "diet_gluten", "diet_egg", "app_uuid", "firebase_token"};
    private static final String[] DIETS = {"fish", "nuts", "meat", "fruit", "dairy", "gluten", "egg"};

    /** What one signed-up user has done; version numbers per sync channel. */
    private static class Account {
        JSONObject user;
        String password;
        JSONObject mealWeeks = new JSONObject(), workoutWeeks = new JSONObject(), records = new JSONObject();
        int mealVersion, workoutVersion, recordsVersion, watchVersion;
        long mealChanged, workoutChanged;
        Set<Integer> watched = new LinkedHashSet<>();
        List<JSONObject> plans = new ArrayList<>();
        Set<String> following = new LinkedHashSet<>();
        String challenge;
    }

    private final JSONObject content;
    private final Map<String, JSONObject> workouts = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> joins = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>(), replies = new ArrayList<>(), reports = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private int nextId = 1000;
    private HttpServer server;

    /** Reads the content from stubs/server/content.json under the working (project) directory. */
    public BackendStub() throws IOException, JSONException {
        clockShift = 0;
        content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/content.json")), StandardCharsets.UTF_8));
        for (JSONObject w : list(content.getJSONArray("realtime_workouts"))) {
            workouts.put(w.getString("id"), w);
        }
        for (JSONObject c : list(content.getJSONArray("challenges"))) {
            for (JSONObject week : list(c.getJSONArray("weeks"))) {
                for (JSONObject day : list(week.getJSONArray("days"))) {
                    workouts.put(day.getString("id"), day);
                }
            }
        }
        posts.addAll(list(content.getJSONArray("forum_posts")));
        replies.addAll(list(content.getJSONArray("forum_replies")));
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + stub.getUrl());
    }

    /** Listens on 127.0.0.1 at a free port. */
    public BackendStub start() throws IOException {
        return start(0);
    }

    public BackendStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give DataManager.setOverriddenUrl, which appends "webservices/v2/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For tests only: the service itself never changes a subscription status. */
    public synchronized void setSubscriptionStatus(String email, String status) throws JSONException {
        byEmail(email).user.put("subscription_status", status);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = exchange.getRequestURI().getPath();
            path = path.startsWith(ROOT) ? path.substring(ROOT.length()) : "";
            byte[] in = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("media/")) {
                    if ("PUT".equals(exchange.getRequestMethod())) {
                        media.put(path, in);
                    }
                    out = "PUT".equals(exchange.getRequestMethod()) ? new byte[0] : path.startsWith("media/video/") ? video(path) : media.get(path);
                    type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".m3u8") ? "application/x-mpegURL" : path.endsWith(".ts") ? "video/mp2t" : "image/jpeg";
                } else {
                    JSONObject reply = answer(path, in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8)));
                    // the workout videos are served here (video(path)), at this server's address
                    out = reply == null ? null : reply.toString().replace("https:\\/\\/media.example\\/video\\/",
                            (getUrl() + ROOT + "media/video/").replace("/", "\\/"))
                            .replace("https://media.example/video/", getUrl() + ROOT + "media/video/").getBytes(StandardCharsets.UTF_8);
                }
            }
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        Account me = accounts.get(body.optString("user_id"));
        switch (path) {
            // Account
            case "user/register": return register(body.getJSONObject("user"));
            case "user/login": {
                Account a = byEmail(body.optString("email"));
                return a != null && a.password.equals(body.optString("password")) ? rc(1, "loginData", a.user) : rc(2, "message", "Wrong email or password.");
            }
            case "user/forgotten_password": return byEmail(body.optString("email")) != null ? rc(1, "message", "Reset instructions sent.") : rc(2, "message", "Unknown email.");
            case "user/retrieve": return me != null ? rc(1, "loginData", me.user) : rc(2);
            case "user/update": return me != null ? update(me, body.getJSONObject("user")) : rc(2);
            case "user/newsletter":
                if (me == null) return rc(2);
                me.user.put("newsletter_signed_up", body.optInt("newsletter_signed_up", -1));
                return rc(1, "loginData", me.user);
            case "user/forum": return me != null ? forumProfile(me, body) : rc(2);
            case "user/manage_stripe_url":
                return me != null && "stripe".equals(me.user.optString("subscription_source")) ? rc(1, "manage_stripe_subscription_url", "https://billing.example/manage/" + me.user.getString("id")) : rc(2);
            case "subscriptions": return code(1, "subscription_products", content.get("subscription_products"));
            case "subscriptions/claim": return rc(10, "code", 10, "message", "The purchase could not be verified.");
            case "help": {
                String text = content.getJSONObject("help").optString(body.optString("help_id"), null);
                return text != null ? rc(1, "help_text", text) : rc(2);
            }
            // Workouts
            case "realtime_workout_categories": return rc(1, "realtime_workout_categories", content.get("realtime_workout_categories"));
            case "trainers": {
                JSONArray trainers = content.getJSONArray("trainers");
                if (body.optString("trainer_id").isEmpty()) return rc(1, "trainers", trainers);
                JSONObject trainer = find(trainers, body.optString("trainer_id"));
                return trainer != null ? rc(1, "trainers", new JSONArray().put(trainer)) : rc(2);
            }
            case "realtime_workouts": {
                List<JSONObject> library = new ArrayList<>();
                for (JSONObject w : list(content.getJSONArray("realtime_workouts"))) {
                    if (!w.has("schedule")) library.add(w);
                }
                return workoutPage(library, body, !"oldest".equals(body.optString("sort")), 6);
            }
            case "realtime_workouts/weekly": {
                long monday = monday(body.optLong("date", now()));
                List<JSONObject> week = new ArrayList<>();
                for (JSONObject w : list(content.getJSONArray("realtime_workouts"))) {
                    if (w.has("schedule")) week.add(scheduled(w, monday));
                }
                return workoutPage(week, body, false, 100);
            }
            case "realtime_workouts/live": {
                JSONObject w = workouts.get(body.optString("workout_id"));
                return w == null ? rc(2) : rc(1, "realtime_workouts", new JSONArray().put(w.has("schedule") ? scheduled(w, monday(now())) : w));
            }
            case "exercises": {
                JSONArray categories = new JSONArray();
                for (JSONObject c : list(content.getJSONArray("categories"))) categories.put(expand(c));
                return rc(1, "categories", categories, "all_workout_locations", content.get("workout_locations"),
                        "all_equipment", content.get("equipment"), "all_goals", content.get("goals"));
            }
            case "exercises/details": return exerciseDetails(body.optString("id").split("-"));
            case "exercises/search": {
                JSONObject c = find(content.getJSONArray("categories"), body.optString("category_id"));
                if (c == null) return rc(2);
                Map<String, JSONObject> all = new LinkedHashMap<>();
                for (JSONObject p : list(expand(c).getJSONArray("phases")))
                    for (JSONObject w : list(p.getJSONArray("weeks")))
                        for (JSONObject d : list(w.getJSONArray("days")))
                            for (JSONObject e : list(d.getJSONArray("exercises_partial"))) all.put(e.getString("id"), e);
                return rc(1, "exercises", new JSONArray(all.values()));
            }
            case "home_feed": {
                JSONArray featured = new JSONArray();
                for (JSONObject c : challenges()) if (c.optBoolean("featured")) featured.put(c);
                return rc(1, "feed_data", new JSONObject().put("featured_challenges", featured));
            }
            case "challenges": return code(1, "challenges", new JSONArray(challenges()));
            case "challenges/get": {
                for (JSONObject c : challenges()) if (c.getString("id").equals(body.optString("challenge_id"))) return code(1, "challenge", c);
                return code(2);
            }
            case "challenges/join": {
                String id = body.optString("challenge_id");
                if (me == null || find(content.getJSONArray("challenges"), id) == null) return code(2);
                if (me.challenge != null && (body.optBoolean("leave") || !me.challenge.equals(id))) {
                    joins.merge(me.challenge, -1, Integer::sum);
                    me.challenge = null;
                }
                if (!body.optBoolean("leave") && me.challenge == null) {
                    joins.merge(id, 1, Integer::sum);
                    me.challenge = id;
                }
                return code(1);
            }
            case "on_demand_plans": {
                JSONArray plans = new JSONArray();
                for (JSONObject p : list(content.getJSONArray("on_demand_plans"))) plans.put(plan(p));
                return code(1, "realtime_workout_plans", plans);
            }
            case "on_demand_plans/get": {
                JSONObject p = find(content.getJSONArray("on_demand_plans"), body.optString("plan_id"));
                return p != null ? code(1, "realtime_workout_plan", plan(p)) : code(2);
            }
            case "plan_subscriptions/add": return me != null ? addPlan(me, body) : rc(2, "error", "Please sign in again.");
            case "plan_subscriptions/delete": {
                if (me == null) return rc(2, "error", "Please sign in again.");
                boolean removed = me.plans.removeIf(s -> samePlan(s, body));
                if (!removed) return rc(2, "error", "That programme is not on your planner.");
                me.workoutVersion++;
                return rc(1, "plan_subscriptions", new JSONArray(me.plans));
            }
            // Nutrition
            case "recipes": {
                JSONArray meals = new JSONArray();
                String section = body.optString("section", "all"), search = body.optString("search").toLowerCase();
                for (JSONObject r : list(content.getJSONArray("recipes"))) {
                    if (("all".equals(section) || section.equals(r.getString("category"))) && r.getString("title").toLowerCase().contains(search)
                            && (!body.has("category_id") || has(r.getJSONArray("category_ids"), body.getString("category_id")))
                            && (!body.optBoolean("popular") || r.optBoolean("popular"))) meals.put(r);
                }
                return rc(1, "meals", meals);
            }
            case "recipes/details": {
                JSONObject r = find(content.getJSONArray("recipes"), body.optString("recipe_id"));
                return r != null ? copy(r).put("responseCode", 1) : rc(2);
            }
            case "meal_plan": return mealPlan(me);
            case "shopping_list": {
                JSONArray meals = new JSONArray();
                for (String id : body.optString("recipe_ids").split(",")) {
                    JSONObject r = find(content.getJSONArray("recipes"), id);
                    if (r != null) meals.put(new JSONObject().put("id", id).put("title", r.get("title")).put("ingredients_structured", r.get("ingredients_structured")));
                }
                return rc(1, "meal_data", meals);
            }
            case "blog_categories": return rc(1, "blog_categories", content.get("blog_categories"));
            // Sync channels
            case "meal_planner/post":
                if (me != null && (body.optInt("version_number") >= me.mealVersion || body.optLong("changed") >= me.mealChanged)) {
                    merge(me.mealWeeks, body.optJSONObject("weeks"));
                    me.mealVersion++;
                    me.mealChanged = body.optLong("changed");
                }
                // then the full state, as for a get
            case "meal_planner/get": return me != null ? mealPlanner(me) : rc(2);
            case "workout_planner/post":
                if (me != null && (body.optInt("version_number") >= me.workoutVersion || body.optLong("changed") >= me.workoutChanged)) {
                    merge(me.workoutWeeks, body.optJSONObject("weeks"));
                    me.workoutVersion++;
                    me.workoutChanged = body.optLong("changed");
                }
                // then the full state, as for a get
            case "workout_planner/get": return me != null ? workoutPlanner(me) : rc(2);
            case "exercise_progress/post":
                if (me == null) return rc(2);
                for (JSONObject r : list(body.optJSONArray("records"))) {
                    String[] p = r.optString("id").split("-");
                    if (p.length < 5 || !p[4].matches("\\d{1,9}")) continue;
                    JSONObject sets = new JSONObject();
                    JSONArray s = r.optJSONArray("s");
                    for (int i = 0; s != null && i < s.length(); i++) sets.put("" + i, s.get(i));
                    String key = p[0] + "-" + p[1] + "-" + p[2] + "-" + p[3];
                    JSONObject day = me.records.has(key) ? me.records.getJSONObject(key) : new JSONObject();
                    me.records.put(key, day.put(p[4] + "-" + r.optInt("seq"), new JSONObject().put("id", Integer.parseInt(p[4])).put("seq", r.optInt("seq")).put("s", sets)));
                }
                me.recordsVersion++;
                return progress(me);
            case "exercise_progress/delete":
                if (me == null) return rc(2);
                for (int i = 0; i < body.optJSONArray("ids").length(); i++) {
                    String[] p = body.getJSONArray("ids").getString(i).replaceFirst("^-", "").split("-");
                    JSONObject day = p.length > 5 ? me.records.optJSONObject(p[0] + "-" + p[1] + "-" + p[2] + "-" + p[3]) : null;
                    if (day != null) day.remove(p[4] + "-" + p[5]);
                }
                me.recordsVersion++;
            case "exercise_progress/get": return me != null ? progress(me) : rc(2);
            case "watch_history/post":
                if (me == null) return rc(2);
                for (int i = 0; i < body.optJSONArray("watch_history").length(); i++) {
                    String id = body.getJSONArray("watch_history").getString(i);
                    if (id.matches("\\d{1,9}")) me.watched.add(Integer.parseInt(id));
                }
                me.watchVersion++;
            case "watch_history/get":
                return me == null ? rc(2) : rc(1, "watch_history", new JSONObject().put("version_number", me.watchVersion).put("data", new JSONArray(me.watched)));
            default: return forum(path, body, me);
        }
    }

    /** A workout's HLS stream (master playlist, two variants of two segments each); no MP4 files. */
    private static byte[] video(String path) {
        String text = null;
        if (path.endsWith("/index.m3u8")) text = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1600000\nhigh.m3u8\n";
        else if (path.endsWith("/low.m3u8") || path.endsWith("/high.m3u8"))
            text = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
        else if (path.endsWith(".ts")) return new byte[188 * 4];
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    // Account

    private JSONObject register(JSONObject u) throws JSONException {
        if (u.optString("email").trim().isEmpty()) return rc(0, "message", "Please enter your email.");
        if (byEmail(u.getString("email")) != null) return rc(2, "message", "This email address is already in use.");
        if (weak(u.optString("password"))) return rc(3, "message", "Password too weak.");
        Account a = new Account();
        a.password = u.getString("password");
        a.user = new JSONObject().put("id", "" + nextId++).put("subscription_status", "inactive").put("subscription_source", "")
                .put("newsletter_signed_up", -1).put("forum_display_name", "").put("forum_profile_picture", "")
                .put("member_since", now()).put("app_test_user", false).put("test_endpoints", new JSONArray());
        for (String f : USER_FIELDS) if (u.has(f)) a.user.put(f, u.get(f));
        a.user.put("email", u.getString("email").trim());
        accounts.put(a.user.getString("id"), a);
        return rc(1, "loginData", a.user);
    }

    /** A blank password keeps the old one. */
    private JSONObject update(Account me, JSONObject u) throws JSONException {
        Account other = byEmail(u.optString("email"));
        if (other != null && other != me) return rc(2, "message", "This email address is already in use.");
        String password = u.optString("password");
        if (!password.isEmpty() && weak(password)) return rc(3, "message", "Password too weak.");
        if (!password.isEmpty()) me.password = password;
        for (String f : USER_FIELDS) if (u.has(f) && !(f.equals("email") && u.optString(f).trim().isEmpty())) me.user.put(f, u.get(f));
        return rc(1, "loginData", me.user);
    }

    private JSONObject forumProfile(Account me, JSONObject body) throws JSONException {
        String name = body.optString("forum_display_name").trim();
        if (name.isEmpty()) return rc(2, "message", "Please fill in your display name.");
        for (Account a : accounts.values()) {
            if (a != me && name.equalsIgnoreCase(a.user.optString("forum_display_name"))) return rc(6);
        }
        for (JSONObject u : list(content.getJSONArray("forum_users"))) {
            if (name.equalsIgnoreCase(u.getString("display_name"))) return rc(6);
        }
        me.user.put("forum_display_name", name);
        if (body.has("image")) me.user.put("forum_profile_picture", store(body.getString("image"), ".jpg"));
        return rc(1, "loginData", me.user);
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.user.optString("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static boolean weak(String password) {
        return password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*");
    }

    // Workouts

    /** Filters, sorts by date and returns one page (from 1); code 4 when the page is empty. */
    private JSONObject workoutPage(List<JSONObject> all, JSONObject body, boolean newestFirst, int size) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String category = body.optString("category_id"), search = body.optString("search").toLowerCase();
        for (JSONObject w : all) {
            if ((category.isEmpty() || category.equals("-1") || has(w.getJSONArray("category_ids"), category))
                    && (!body.has("equipment_id") || has(w.getJSONArray("equipment_ids"), body.getString("equipment_id")))
                    && (!body.has("trainer_id") || w.getJSONObject("trainer").getString("id").equals(body.getString("trainer_id")))
                    && (w.getString("name") + " " + w.getJSONObject("trainer").getString("name")).toLowerCase().contains(search)
                    && w.getInt("time") >= body.optInt("min_duration", 0) && w.getInt("time") <= body.optInt("max_duration", Integer.MAX_VALUE)
                    && (!body.optBoolean("popular") || w.optBoolean("popular"))) found.add(w);
        }
        found.sort(Comparator.comparingLong(w -> (newestFirst ? -1 : 1) * w.optLong("date_posted_timestamp")));
        int from = (body.optInt("page", 1) - 1) * size;
        if (from < 0 || from >= found.size()) return rc(4, "realtime_workouts", new JSONArray());
        return rc(1, "realtime_workouts", new JSONArray(found.subList(from, Math.min(found.size(), from + size))));
    }

    /** A weekly live class placed in the week starting at monday (seconds, UTC). */
    private static JSONObject scheduled(JSONObject w, long monday) throws JSONException {
        JSONObject s = w.getJSONObject("schedule");
        long start = monday + s.getInt("day") * 86400L + s.getInt("minute") * 60L, now = now();
        return copy(w).put("date_posted_timestamp", start).put("date_posted_formatted", format("dd-MM-yyyy HH:mm", start)).put("live", true)
                .put("live_vimeo_status", now < start ? "not_yet_started" : now > start + w.getInt("time") * 60L ? "ended" : "live");
    }

    /** A category with each day's exercise references filled in from the exercise library. */
    private JSONObject expand(JSONObject category) throws JSONException {
        JSONObject c = copy(category);
        for (JSONObject p : list(c.getJSONArray("phases")))
            for (JSONObject w : list(p.getJSONArray("weeks")))
                for (JSONObject d : list(w.getJSONArray("days"))) d.put("exercises_partial", exercises(d.remove("exercises")));
        return c;
    }

    private JSONArray exercises(Object refs) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject ref : list(refs instanceof JSONArray ? (JSONArray) refs : new JSONArray().put(new JSONObject().put("id", refs)))) {
            JSONObject e = copy(content.getJSONObject("exercises").getJSONObject(ref.getString("id")));
            for (Iterator<String> keys = ref.keys(); keys.hasNext(); ) {
                String key = keys.next();
                e.put(key, ref.get(key));
            }
            out.put(e);
        }
        return out;
    }

    /** "cat-phase-week-day": that day's exercises; "-*-*" forms: the programme nested; "cat", "cat-phase": their own list. */
    private JSONObject exerciseDetails(String[] p) throws JSONException {
        JSONObject c = find(content.getJSONArray("categories"), p[0]);
        if (c == null) return rc(2);
        c = expand(c);
        if (p.length == 4 && p[3].equals("*")) {
            if (!p[1].equals("*")) {
                JSONObject phase = find(c.getJSONArray("phases"), p[1]);
                if (phase == null) return rc(2);
                c.put("phases", new JSONArray().put(phase));
            }
            for (JSONObject phase : list(c.getJSONArray("phases")))
                for (JSONObject w : list(phase.getJSONArray("weeks")))
                    for (JSONObject d : list(w.getJSONArray("days"))) d.put("exercises", d.get("exercises_partial"));
            return rc(1, "exercises", new JSONArray().put(c));
        }
        if (p.length < 4) {
            JSONObject owner = p.length > 1 ? find(c.getJSONArray("phases"), p[1]) : c;
            return owner == null ? rc(2) : rc(1, "exercises", owner.optJSONArray("exercises_partial") != null ? owner.get("exercises_partial") : new JSONArray());
        }
        JSONObject phase = find(c.getJSONArray("phases"), p[1]);
        JSONObject week = phase == null ? null : find(phase.getJSONArray("weeks"), p[2]);
        JSONObject day = week == null ? null : find(week.getJSONArray("days"), p[3]);
        if (day == null) return rc(2);
        JSONArray warmups = new JSONArray(), cooldowns = new JSONArray();
        for (int i = 0; i < content.getJSONArray("warmups").length(); i++)
            warmups.put(new JSONObject().put("exercises", exercises(idRefs(content.getJSONArray("warmups").getJSONArray(i)))));
        for (int i = 0; i < content.getJSONArray("cooldowns").length(); i++)
            cooldowns.put(new JSONObject().put("exercises", exercises(idRefs(content.getJSONArray("cooldowns").getJSONArray(i)))));
        return rc(1, "exercises", day.get("exercises_partial"), "warmup_categories", warmups, "cooldown_categories", cooldowns,
                "default_warmup_exercise", exercises(content.getString("default_warmup_exercise")).get(0),
                "default_cooldown_exercise", exercises(content.getString("default_cooldown_exercise")).get(0));
    }

    private static JSONArray idRefs(JSONArray ids) throws JSONException {
        JSONArray refs = new JSONArray();
        for (int i = 0; i < ids.length(); i++) refs.put(new JSONObject().put("id", ids.getString(i)));
        return refs;
    }

    private List<JSONObject> challenges() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : list(content.getJSONArray("challenges"))) {
            out.add(copy(c).put("participation_count", c.getInt("participation_count") + joins.getOrDefault(c.getString("id"), 0)));
        }
        return out;
    }

    /** An on-demand plan with each day's workout ids filled in. */
    private JSONObject plan(JSONObject plan) throws JSONException {
        JSONObject p = copy(plan);
        for (JSONObject w : list(p.getJSONArray("weeks"))) {
            for (JSONObject d : list(w.getJSONArray("days"))) {
                JSONArray ids = (JSONArray) d.remove("realtime_workout_ids"), rt = new JSONArray();
                for (int i = 0; i < ids.length(); i++) rt.put(workouts.get(ids.getString(i)));
                d.put("realtime_workouts", rt);
            }
        }
        return p;
    }

    private JSONObject addPlan(Account me, JSONObject body) throws JSONException {
        String planId = body.optString("realtime_workout_plan_id"), categoryId = body.optString("exercise_category_id");
        if (find(content.getJSONArray(planId.isEmpty() ? "categories" : "on_demand_plans"), planId.isEmpty() ? categoryId : planId) == null)
            return rc(2, "error", "That programme could not be found.");
        if (!body.has("start_date") || !body.has("start_time")) return rc(2, "error", "Please choose a start day and a time.");
        JSONArray rest = new JSONArray();
        for (int i = 0; i < body.optJSONArray("rest_day_map").length(); i++) rest.put(body.getJSONArray("rest_day_map").getInt(i));
        me.plans.removeIf(s -> samePlan(s, body));
        me.plans.add(new JSONObject().put("realtime_workout_plan_id", planId).put("exercise_category_id", categoryId)
                .put("start_date", body.getString("start_date")).put("start_time", body.getString("start_time")).put("rest_day_map", rest));
        me.workoutVersion++;
        return rc(1, "plan_subscriptions", new JSONArray(me.plans));
    }

    private static boolean samePlan(JSONObject subscription, JSONObject body) {
        String plan = body.optString("realtime_workout_plan_id"), category = body.optString("exercise_category_id");
        return plan.isEmpty() ? !category.isEmpty() && category.equals(subscription.optString("exercise_category_id"))
                : plan.equals(subscription.optString("realtime_workout_plan_id"));
    }

    // Nutrition

    /** Seven days from the recipes the user eats (diet flags false = left out). */
    private JSONObject mealPlan(Account me) throws JSONException {
        List<JSONObject> allowed = new ArrayList<>();
        for (JSONObject r : list(content.getJSONArray("recipes"))) {
            boolean ok = true;
            for (String diet : DIETS) {
                if (me != null && !me.user.optBoolean("diet_" + diet, true) && has(r.getJSONArray("contains"), diet)) ok = false;
            }
            if (ok) allowed.add(r);
        }
        JSONArray days = new JSONArray();
        String[][] meals = {{"breakfast", "breakfast"}, {"lunch", "lunch"}, {"snack", "snack"}, {"post_workout_snack", "snack"}, {"dinner", "dinner"}};
        for (int d = 0; d < 7; d++) {
            JSONObject day = new JSONObject();
            int kcal = 0;
            for (String[] meal : meals) {
                List<JSONObject> options = new ArrayList<>();
                for (JSONObject r : allowed) if (r.getString("category").equals(meal[1])) options.add(r);
                JSONObject pick = options.isEmpty() ? null : options.get((d + (meal[0].startsWith("post") ? 1 : 0)) % options.size());
                day.put(meal[0], pick != null ? pick : JSONObject.NULL);
                kcal += pick != null ? pick.getInt("calories") : 0;
            }
            days.put(new JSONObject().put("meals", day).put("total_kcal", kcal));
        }
        return rc(1, "meal_plan", days);
    }

    // Sync channels

    /** The full stored state, with every recipe the weeks name. */
    private JSONObject mealPlanner(Account me) throws JSONException {
        JSONObject meals = new JSONObject();
        for (Iterator<String> weeks = me.mealWeeks.keys(); weeks.hasNext(); ) {
            JSONObject days = me.mealWeeks.getJSONObject(weeks.next()).optJSONObject("days");
            for (Iterator<String> d = days != null ? days.keys() : new ArrayList<String>().iterator(); d.hasNext(); ) {
                JSONObject programmed = days.getJSONObject(d.next()).getJSONObject("programmed_meals");
                for (Iterator<String> m = programmed.keys(); m.hasNext(); ) {
                    JSONArray ids = programmed.getJSONArray(m.next());
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject r = find(content.getJSONArray("recipes"), ids.getString(i));
                        if (r != null) meals.put(r.getString("id"), r);
                    }
                }
            }
        }
        return rc(1, "meal_planner", new JSONObject().put("version_number", me.mealVersion)
                .put("data", new JSONObject().put("weeks", me.mealWeeks).put("meals", meals)));
    }

    /** The stored weeks plus the days laid out by plan subscriptions, with what their entries name. */
    private JSONObject workoutPlanner(Account me) throws JSONException {
        JSONObject weeks = copy(me.workoutWeeks);
        for (JSONObject s : me.plans) {
            String planId = s.getString("realtime_workout_plan_id"), categoryId = s.getString("exercise_category_id");
            List<JSONArray> slots = new ArrayList<>();
            if (!planId.isEmpty()) {
                for (JSONObject w : list(find(content.getJSONArray("on_demand_plans"), planId).getJSONArray("weeks")))
                    for (JSONObject d : list(w.getJSONArray("days"))) slots.add(d.getJSONArray("realtime_workout_ids"));
            } else {
                for (JSONObject p : list(find(content.getJSONArray("categories"), categoryId).getJSONArray("phases")))
                    for (JSONObject w : list(p.getJSONArray("weeks")))
                        for (JSONObject d : list(w.getJSONArray("days")))
                            slots.add(new JSONArray().put(categoryId + "-" + p.getString("id") + "-" + w.getString("id") + "-" + d.getString("id")));
            }
            long start = parse(s.getString("start_date"));
            Set<Integer> rest = new HashSet<>();
            for (int i = 0; i < s.getJSONArray("rest_day_map").length(); i++) rest.add(s.getJSONArray("rest_day_map").getInt(i));
            for (int n = 0, slot = 0; slot < slots.size() && n < 1000; n++) {
                if (rest.contains(n % 7)) continue;
                long date = start + n * 86400L, monday = monday(date);
                String weekKey = format("ddMMyyyy", monday), dayKey = "" + (date - monday) / 86400;
                JSONObject days = child(child(weeks, weekKey), "days"), day = child(days, dayKey);
                JSONObject timed = child(child(child(child(day, "subscriptions"), planId.isEmpty() ? "exercise_categories" : "realtime_workout_plans"),
                        planId.isEmpty() ? categoryId : planId), "timed_entries");
                JSONArray entries = timed.optJSONArray(s.getString("start_time"));
                if (entries == null) timed.put(s.getString("start_time"), entries = new JSONArray());
                for (int i = 0; i < slots.get(slot).length(); i++) entries.put(slots.get(slot).get(i));
                slot++;
            }
        }
        JSONObject categories = new JSONObject(), realtime = new JSONObject();
        for (Iterator<String> keys = weeks.keys(); keys.hasNext(); ) {
            String weekKey = keys.next();
            collect(weeks.getJSONObject(weekKey), parse(weekKey), categories, realtime);
        }
        return rc(1, "workout_planner", new JSONObject().put("version_number", me.workoutVersion).put("data", new JSONObject().put("weeks", weeks)
                .put("categories", categories).put("realtime_workouts", realtime).put("included_plan_subscriptions", new JSONArray(me.plans))));
    }

    /** Walks every "timed_entries" below node, putting each named workout or programme in the maps. */
    private void collect(JSONObject node, long monday, JSONObject categories, JSONObject realtime) throws JSONException {
        for (Iterator<String> keys = node.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject sub = node.optJSONObject(key);
            if (sub != null && !key.equals("timed_entries")) collect(sub, monday, categories, realtime);
            for (Iterator<String> times = sub != null && key.equals("timed_entries") ? sub.keys() : new ArrayList<String>().iterator(); times.hasNext(); ) {
                JSONArray items = sub.getJSONArray(times.next());
                for (int i = 0; i < items.length(); i++) {
                    String id = items.getString(i);
                    JSONObject w = workouts.get(id), c = find(content.getJSONArray("categories"), id.split("-")[0]);
                    if (w != null) realtime.put(id, w.has("schedule") ? scheduled(w, monday) : w);
                    else if (c != null) categories.put(c.getString("id"), expand(c));
                }
            }
        }
    }

    private JSONObject progress(Account me) throws JSONException {
        JSONObject data = new JSONObject();
        for (Iterator<String> keys = me.records.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray records = new JSONArray();
            for (Iterator<String> r = me.records.getJSONObject(key).keys(); r.hasNext(); ) records.put(me.records.getJSONObject(key).get(r.next()));
            data.put(key, records);
        }
        return rc(1, "exercise_progress", new JSONObject().put("version_number", me.recordsVersion).put("data", data));
    }

    // Forum

    private JSONObject forum(String path, JSONObject body, Account me) throws JSONException {
        String id = body.optString("post_id");
        JSONObject post = find(posts, id), reply = find(replies, body.optString("comment_id"));
        String meId = me != null ? me.user.getString("id") : null;
        switch (path) {
            case "forum/categories": {
                JSONArray out = new JSONArray();
                for (JSONObject c : list(content.getJSONArray("forum_categories"))) {
                    int count = 0;
                    for (JSONObject p : posts) if (p.getString("category_id").equals(c.getString("id"))) count++;
                    out.put(copy(c).put("post_count", count));
                }
                return code(1, "categories", out);
            }
            case "forum/posts": {
                List<JSONObject> found = new ArrayList<>();
                String search = body.optString("search").toLowerCase();
                for (JSONObject p : posts) {
                    if ((!body.has("category_id") || p.getString("category_id").equals(body.getString("category_id")))
                            && (!body.has("author_id") || p.getString("user_id").equals(body.getString("author_id")))
                            && (p.getString("title") + " " + p.getString("content")).toLowerCase().contains(search)
                            && (!body.optBoolean("featured") || p.optBoolean("featured"))) found.add(p);
                }
                found.sort(Comparator.comparingLong(p -> -p.optLong("date_published")));
                if ("most_popular".equals(body.optString("sort"))) found.sort(Comparator.comparingInt(p -> -likes(p.optString("id")).size()));
                return page(found, body.optInt("page"), "posts", meId);
            }
            case "forum/post":
                return post == null ? code(2) : code(1, "post", out(post, meId), "users", new JSONArray().put(forumUser(post.getString("user_id"), meId)));
            case "forum/replies": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject r : replies) if (r.getString("post_id").equals(id)) found.add(r);
                return page(found, body.optInt("page"), "replies", meId);
            }
            case "forum/stories": return code(1, "users", new JSONArray(), "stories", new JSONObject());
            case "forum/users": {
                List<JSONObject> found = new ArrayList<>();
                for (String userId : forumUserIds()) {
                    JSONObject u = forumUser(userId, meId);
                    if (u.getString("display_name").toLowerCase().contains(body.optString("search").toLowerCase())) found.add(u);
                }
                return usersPage(found, body.optInt("page"), "users");
            }
            case "forum/followers":
            case "forum/following": {
                List<JSONObject> found = new ArrayList<>();
                Account of = accounts.get(body.optString("author_id"));
                for (String userId : forumUserIds()) {
                    Account a = accounts.get(userId);
                    boolean follower = a != null && a.following.contains(body.optString("author_id"));
                    if (path.endsWith("followers") ? follower : of != null && of.following.contains(userId)) found.add(forumUser(userId, meId));
                }
                return usersPage(found, body.optInt("page"), path.substring(6));
            }
            case "forum/follow":
                if (me == null || forumUser(body.optString("author_id"), meId) == null) return code(2);
                if (body.optBoolean("follow")) me.following.add(body.optString("author_id"));
                else me.following.remove(body.optString("author_id"));
                return code(1);
            case "forum/like": {
                JSONObject target = post != null ? post : find(replies, id);
                if (me == null || target == null) return code(2);
                if (body.optBoolean("like")) likes(id).add(meId);
                else likes(id).remove(meId);
                return code(1, "responseCode", 1, "propertyLikeCount", likes(id).size());
            }
            case "forum/report": {
                if (post == null && find(replies, id) == null) return code(2);
                reports.add(new JSONObject().put("id", id).put("reason", body.optString("reason")).put("by", meId));
                return code(1);
            }
        }
        if (!path.startsWith("forum/posts/") && !path.startsWith("forum/comments/")) return null;
        if (me == null || me.user.optString("forum_display_name").isEmpty()) return code(2, "message", "Please create your forum profile.");
        long now = now();
        switch (path) {
            case "forum/posts/create": {
                if (body.optString("title").trim().isEmpty() || find(content.getJSONArray("forum_categories"), body.optString("category_id")) == null) return code(2);
                String newId = "" + nextId++;
                JSONObject p = new JSONObject().put("id", newId).put("user_id", meId).put("title", body.getString("title"))
                        .put("content", body.optString("content")).put("category_id", body.getString("category_id"))
                        .put("accepting_replies", body.optBoolean("accepting_replies")).put("featured", false).put("date_published", now)
                        .put("image", body.has("image") ? store(body.getString("image"), ".jpg") : "");
                JSONObject created = code(1, "approved", true, "post_id", newId);
                if (body.optLong("video_size") > 0) {
                    p.put("video", getUrl() + ROOT + "media/" + newId + ".mp4");
                    created.put("video_upload_endpoint", p.getString("video"));
                }
                posts.add(p);
                return created;
            }
            case "forum/posts/edit":
                if (post == null || !post.getString("user_id").equals(meId)) return code(2);
                post.put("title", body.optString("title")).put("content", body.optString("content")).put("category_id", body.optString("category_id"))
                        .put("accepting_replies", body.optBoolean("accepting_replies")).put("date_edited", now);
                return code(1, "approved", true);
            case "forum/comments/create":
                if (post == null || !post.optBoolean("accepting_replies") || body.optString("content").trim().isEmpty()) return code(2);
                replies.add(new JSONObject().put("id", "" + nextId++).put("post_id", id).put("user_id", meId).put("content", body.getString("content")).put("date_published", now));
                return code(1);
            case "forum/comments/edit":
                if (reply == null || !reply.getString("user_id").equals(meId)) return code(2);
                reply.put("content", body.optString("content")).put("date_edited", now);
                return code(1);
            case "forum/posts/delete":
                if (post == null || !post.getString("user_id").equals(meId)) return code(2);
                posts.remove(post);
                replies.removeIf(r -> r.optString("post_id").equals(id));
                return code(1);
            case "forum/comments/delete":
                if (reply == null || !reply.getString("user_id").equals(meId)) return code(2);
                replies.remove(reply);
                return code(1);
            default: return null;
        }
    }

    /** Pages of ten (from 0) with the authors; code 4 when the page is empty. */
    private JSONObject page(List<JSONObject> found, int page, String key, String meId) throws JSONException {
        JSONArray items = new JSONArray(), users = new JSONArray();
        Set<String> authors = new LinkedHashSet<>();
        for (int i = page * 10; i >= 0 && i < Math.min(found.size(), page * 10 + 10); i++) {
            items.put(out(found.get(i), meId));
            authors.add(found.get(i).getString("user_id"));
        }
        for (String author : authors) users.put(forumUser(author, meId));
        return code(items.length() > 0 ? 1 : 4, key, items, "users", users);
    }

    private JSONObject usersPage(List<JSONObject> found, int page, String key) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = page * 10; i >= 0 && i < Math.min(found.size(), page * 10 + 10); i++) items.put(found.get(i));
        return code(items.length() > 0 ? 1 : 4, key, items);
    }

    /** A post or reply as the app reads it, with the likes and reply count of now. */
    private JSONObject out(JSONObject item, String meId) throws JSONException {
        JSONObject o = copy(item).put("date_created", item.getLong("date_published"))
                .put("reactions", new JSONObject().put("1", new JSONObject().put("count", likes(item.getString("id")).size())
                        .put("user_reacted", likes(item.getString("id")).contains(meId))));
        if (item.has("title")) {
            int count = 0;
            for (JSONObject r : replies) if (r.getString("post_id").equals(item.getString("id"))) count++;
            o.put("total_replies", count);
        }
        return o;
    }

    private Set<String> likes(String id) {
        return likes.computeIfAbsent(id, k -> new HashSet<>());
    }

    private List<String> forumUserIds() throws JSONException {
        List<String> ids = new ArrayList<>();
        for (JSONObject u : list(content.getJSONArray("forum_users"))) ids.add(u.getString("id"));
        for (Account a : accounts.values()) if (!a.user.optString("forum_display_name").isEmpty()) ids.add(a.user.getString("id"));
        return ids;
    }

    private JSONObject forumUser(String id, String meId) throws JSONException {
        Account a = accounts.get(id), me = accounts.get(meId);
        JSONObject u = a != null ? new JSONObject().put("id", id).put("display_name", a.user.optString("forum_display_name"))
                .put("profile_picture", a.user.optString("forum_profile_picture")).put("member_since", a.user.getLong("member_since"))
                : find(content.getJSONArray("forum_users"), id);
        return u == null ? null : copy(u).put("following", me != null && me.following.contains(id));
    }

    // Helpers

    private String store(String base64, String ext) {
        String key = "media/" + nextId++ + ext;
        media.put(key, Base64.getDecoder().decode(base64));
        return getUrl() + ROOT + key;
    }

    private static JSONObject rc(int responseCode, Object... pairs) throws JSONException {
        return with(new JSONObject().put("responseCode", responseCode), pairs);
    }

    private static JSONObject code(int code, Object... pairs) throws JSONException {
        return with(new JSONObject().put("code", code), pairs);
    }

    private static JSONObject with(JSONObject o, Object... pairs) throws JSONException {
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static JSONObject find(JSONArray array, String id) {
        return find(list(array), id);
    }

    private static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject o : items) if (o.optString("id").equals(id)) return o;
        return null;
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (array.optString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONObject(key) == null) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from != null ? from.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static long clockShift;

    /** For tests: moves this stand-in's clock (live class status) by the given seconds from now. */
    public void shiftClock(long seconds) {
        clockShift = seconds;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000 + clockShift;
    }

    /** The Monday 00:00 UTC of the week holding the time (seconds); 1 January 1970 was a Thursday. */
    private static long monday(long seconds) {
        long day = Math.floorDiv(seconds, 86400L);
        return (day - Math.floorMod(day + 3, 7)) * 86400L;
    }

    private static String format(String pattern, long seconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static long parse(String ddMMyyyy) throws JSONException {
        try {
            SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(ddMMyyyy).getTime() / 1000;
        } catch (Exception e) {
            throw new JSONException("bad date " + ddMMyyyy);
        }
    }
}
