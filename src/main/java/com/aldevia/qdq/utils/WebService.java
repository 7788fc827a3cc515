/*
 * Sends the app's requests to its server as JSON POSTs and hands back the parsed reply, or null on
 * any failure. Most public methods name a path and key/value pairs and pass them to call(). call()
 * adds the signed-in user's id, resolves the base URL once per instance through setupUrls, and
 * blocks on the HTTP exchange. cached() wraps call() for content replies, keyed by path and pairs
 * in a map shared under a lock. The planner and record posters read pending data from
 * DataSyncManager or their arguments and fold it into nested objects before calling, while video
 * bytes go separately by PUT to an address a reply gave.
 */
package com.aldevia.qdq.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutSetRecord;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntry;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntryDay;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.android.billingclient.api.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's web service. Every call posts a JSON body (with the signed-in user's id) to
 * BASE_URL + path and blocks, so callers run it off the UI thread. The reply comes back as JSON,
 * or null when no answer came.
 */
public class WebService {

    /**
     * Default for BASE_URL, and the choice setupUrls falls back to when there is no override and
     * neither test flag is set.
     */
    public static final String LIVE_BASE_URL = "https://api.example/webservices/v2/";
    /**
     * Static and not final: setupUrls rewrites it, and call() builds every request URL from it, so
     * a change here affects all later requests of any instance.
     */
    public static String BASE_URL = LIVE_BASE_URL;

    /**
     * Made lazily by getInstance and then reused for the whole process.
     */
    private static WebService instance;
    /**
     * False until setupUrls runs; call() checks it so the base URL is resolved on this instance's
     * first request rather than on every one.
     */
    private boolean urlsSet;
    /**
     * Reply cache for cached(); every read and write synchronizes on the map itself so concurrent
     * callers don't corrupt it.
     */
    private final Map<String, JSONObject> cache = new HashMap<>();

    /**
     * synchronized so two threads asking at once can't each build their own instance.
     */
    public static synchronized WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
        }
        return instance;
    }

    /**
     * The stored override wins, then the dev and staging test flags, then the live URL.
     */
    public void setupUrls(Context ctx) {
        // The stored override is read every time setupUrls runs; a null override falls through to
        // the test flags.
        String url = DataManager.getSharedInstance(ctx).overriddenUrl;
        // If both test flags are true the dev server wins, since it is tested first.
        BASE_URL = url != null ? url : UserInterfaceUtils.TESTING_DEV_SERVER ? "https://dev.api.example/webservices/v2/" :
                (UserInterfaceUtils.TESTING_STAGING_SERVER ? "https://staging.api.example/webservices/v2/" : LIVE_BASE_URL);
        urlsSet = true;
    }

    /**
     * After this, the next cached() call for every key goes to the server again.
     */
    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Content replies are kept for reuse while DataManager.USE_LOCAL_CACHE_CONTROL is on.
     */
    private JSONObject cached(Context ctx, String path, Object... pairs) {
        // Example: cached(ctx, "help", "help_id", "7") is keyed as help[help_id, 7]; the same
        // pairs in another order make a different key.
        String key = path + Arrays.toString(pairs);
        synchronized (cache) {
            // With the flag off, lookups always miss and nothing is stored, so every call goes to
            // the server.
            if (DataManager.USE_LOCAL_CACHE_CONTROL && cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        // The server call runs outside the lock so a slow request doesn't hold up other lookups;
        // two callers missing the same key at once both call, and the later put is the one kept.
        JSONObject reply = call(ctx, path, pairs);
        // A null, failed reply is never stored, so the next request for that key tries the server
        // again.
        if (reply != null && DataManager.USE_LOCAL_CACHE_CONTROL) {
            synchronized (cache) {
                cache.put(key, reply);
            }
        }
        return reply;
    }

    /**
     * Posts the key/value pairs (null values are left out) and returns the reply, or null on any
     * failure.
     */
    private JSONObject call(Context ctx, String path, Object... pairs) {
        try {
            // Lazy first-time setup, done here because the stored override needs a Context to
            // read.
            if (!urlsSet) {
                setupUrls(ctx);
            }
            JSONObject body = new JSONObject();
            // When signed out, no user_id is sent at all.
            if (MyApplication.user != null) {
                body.put("user_id", MyApplication.user.getId());
            }
            // pairs alternate key, value; an odd count throws on pairs[i + 1] and the catch turns
            // that into null. Pairs are put after user_id, so a pair named user_id replaces the
            // signed-in id. org.json's put removes a key whose value is null, which is how
            // optional fields such as search are left out.
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            // 15 s to connect and 30 s to read; a timeout throws and so returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream finishes the body before the response code is asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status outside 200–299 counts as failure: 204 passes, while 301 or 500 return
            // null without the body being read.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            // The \A delimiter makes the whole body one token. An empty body gives "", which
            // JSONObject rejects, so it also ends as null; so does a body that is a JSON array
            // rather than an object.
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(scanner.hasNext() ? scanner.next() : "");
            }
        } catch (Exception e) {
            // Network, status-free and parsing failures all end here as the same null, so callers
            // can't tell which kind happened.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the picture as a Base64 JPEG at quality 85 for a JSON field, or null so that field is
     * left out.
     */
    private static String jpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // NO_WRAP keeps line breaks out of the string placed in the JSON body.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Two-digit day, two-digit month and four-digit year with no separators; null passes through
     * so the field is dropped.
     */
    private static String day(Date date) {
        return date == null ? null : UserInterfaceUtils.getSimpleDateFormat("ddMMyyyy").format(date);
    }

    /**
     * A local week key ("dd MMMM yyyy") as the server's "ddMMyyyy".
     */
    private static String weekKey(String weekDate) {
        // Round trip: the local key is parsed with the long month-name pattern, then formatted as
        // day() does.
        return day(UserInterfaceUtils.safeParseDate(UserInterfaceUtils.getSimpleDateFormat("dd MMMM yyyy"), weekDate, null));
    }

    /**
     * The user's own JSON plus the device's push token, as register and update send it.
     */
    private static JSONObject user(Context ctx, User user) throws JSONException {
        return user.toJSON().put("firebase_token", DataManager.getSharedInstance(ctx).getFirebaseToken());
    }

    // Account

    public JSONObject login(Context ctx, String email, String password) {
        return call(ctx, "user/login", "email", email, "password", password);
    }

    public JSONObject register(Context ctx, User user) {
        try {
            return call(ctx, "user/register", "user", user(ctx, user));
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject update(Context ctx, User user) {
        try {
            // This user_id is the given user's and overrides the signed-in id call() adds first.
            return call(ctx, "user/update", "user_id", user.getId(), "user", user(ctx, user));
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject retrieveUser(Context ctx, User user) {
        return call(ctx, "user/retrieve", "user_id", user.getId());
    }

    public JSONObject forgottenPassword(Context ctx, String email) {
        return call(ctx, "user/forgotten_password", "email", email);
    }

    public JSONObject updateUserNewsletter(Context ctx, User user) {
        return call(ctx, "user/newsletter", "user_id", user.getId(), "newsletter_signed_up", user.getNewsletterSignedUp());
    }

    public JSONObject updateUserForum(Context ctx, User user, Bitmap image) {
        // A null image drops the image field, so the forum name can change without sending a
        // picture.
        return call(ctx, "user/forum", "user_id", user.getId(), "forum_display_name", user.forumDisplayName, "image", jpeg(image));
    }

    public JSONObject getManageStripeUrl(Context ctx) {
        return call(ctx, "user/manage_stripe_url");
    }

    public JSONObject getSubscriptions(Activity activity) {
        // Cached: while caching is on, repeat requests return the first successful reply.
        return cached(activity, "subscriptions");
    }

    /**
     * Each purchase becomes one object; one that fails to serialize is logged and skipped rather
     * than failing the whole claim.
     */
    public JSONObject claimSubscriptions(Context ctx, List<Purchase> purchases) {
        JSONArray array = new JSONArray();
        for (Purchase purchase : purchases) {
            try {
                array.put(new JSONObject().put("purchase_token", purchase.getPurchaseToken()).put("order_id", purchase.getOrderId())
                        .put("products", new JSONArray(purchase.getProducts())).put("purchase_time", purchase.getPurchaseTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty list still posts, with an empty array.
        return call(ctx, "subscriptions/claim", "purchases", array);
    }

    public JSONObject getHelp(String helpId, Context ctx) {
        return cached(ctx, "help", "help_id", helpId);
    }

    // Workouts

    public JSONObject getWeeklyRealTimeWorkouts(Context ctx, Date date, int page, RealtimeWorkoutCategory category, String trainerId, String search) {
        // date goes as whole seconds since the epoch, truncated: 2,500 ms becomes 2. date must be
        // non-null, since it is read before call()'s catch. A null category or filter is left out;
        // page always goes.
        return call(ctx, "realtime_workouts/weekly", "date", date.getTime() / 1000, "page", page,
                "category_id", category != null ? category.id : null, "trainer_id", trainerId, "search", search);
    }

    public JSONObject getRealTimeWorkouts(Context ctx, int page, RealtimeWorkoutCategory category, String equipmentId, String trainerId,
                                          String search, Integer minDuration, Integer maxDuration, boolean popularOnly, String sort) {
        // Null durations drop out; popular is a primitive and always goes, as true or false.
        return call(ctx, "realtime_workouts", "page", page, "category_id", category != null ? category.id : null,
                "equipment_id", equipmentId, "trainer_id", trainerId, "search", search, "min_duration", minDuration,
                "max_duration", maxDuration, "popular", popularOnly, "sort", sort);
    }

    public JSONObject getLiveRealTimeWorkout(Context ctx, String workoutId) {
        return call(ctx, "realtime_workouts/live", "workout_id", workoutId);
    }

    public JSONObject getRealtimeWorkoutCategories(Activity activity) {
        return cached(activity, "realtime_workout_categories");
    }

    public JSONObject getTrainerDetails(Context ctx, String trainerId) {
        return cached(ctx, "trainers", "trainer_id", trainerId);
    }

    public JSONObject getExercises(Activity activity) {
        return cached(activity, "exercises");
    }

    public JSONObject getExerciseDetails(Context ctx, String id) {
        return cached(ctx, "exercises/details", "id", id);
    }

    public JSONObject searchExercisesByCategory(Context ctx, String categoryId) {
        return cached(ctx, "exercises/search", "category_id", categoryId);
    }

    public JSONObject getHomeFeed(Activity activity) {
        // Not cached, unlike the content lists: the feed is fetched fresh every time.
        return call(activity, "home_feed");
    }

    public JSONObject getServerChallenges(Activity activity) {
        return call(activity, "challenges");
    }

    public JSONObject getServerChallenge(Context ctx, String id) {
        return call(ctx, "challenges/get", "challenge_id", id);
    }

    public JSONObject postJoinRemoveChallenge(ServerChallenge challenge, Date startDate, boolean leave, Context ctx) {
        // A null startDate leaves start_date out; leave chooses between joining and leaving.
        return call(ctx, "challenges/join", "challenge_id", challenge.id, "start_date", day(startDate), "leave", leave);
    }

    public JSONObject getOnDemandPlans(Activity activity) {
        return cached(activity, "on_demand_plans");
    }

    public JSONObject getOnDemandPlan(Context ctx, String id) {
        return cached(ctx, "on_demand_plans/get", "plan_id", id);
    }

    public JSONObject addOnDemandOrGymPlan(Context ctx, String planId, String categoryId, Date startDay, String time, List<String> restDays) {
        // rest_day_map goes as a JSON array built from the list's strings.
        return call(ctx, "plan_subscriptions/add", "realtime_workout_plan_id", planId, "exercise_category_id", categoryId,
                "start_date", day(startDay), "start_time", time, "rest_day_map", new JSONArray(restDays));
    }

    public JSONObject deleteOnDemandPlan(Context ctx, String planId, String categoryId) {
        return call(ctx, "plan_subscriptions/delete", "realtime_workout_plan_id", planId, "exercise_category_id", categoryId);
    }

    // Nutrition

    public JSONObject getMealPlan(Context ctx) {
        return call(ctx, "meal_plan");
    }

    public JSONObject getRecipes(Context ctx, String section, IDNameObject category, String search, boolean popularOnly) {
        // The whole filter set is part of the cache key, so each combination is cached separately.
        return cached(ctx, "recipes", "section", section, "category_id", category != null ? category.id : null, "search", search, "popular", popularOnly);
    }

    public JSONObject getRecipeDetails(Context ctx, String recipeId) {
        return cached(ctx, "recipes/details", "recipe_id", recipeId);
    }

    public JSONObject getShoppingList(Context ctx, FoodDiaryEntry entry) {
        return call(ctx, "shopping_list", "recipe_ids", entry.getRecipeIds());
    }

    public JSONObject getBlogPostCategories(Activity activity) {
        return cached(activity, "blog_categories");
    }

    // Sync channels

    public JSONObject getMealPlanner(Context ctx) {
        return call(ctx, "meal_planner/get");
    }

    /**
     * Sends the weeks DataSyncManager checks for changes, in the shape the reply comes back in.
     */
    public JSONObject postMealPlanner(Context ctx, int version, long changed) {
        try {
            JSONObject weeks = new JSONObject();
            // Shape built: weeks keyed by week in day() format, each {days: {"0":
            // {programmed_meals: {meal type id: [recipe ids]}}}}, with days numbered from 0 in
            // list order.
            for (FoodDiaryEntry entry : DataSyncManager.getSharedInstance(ctx).getMealPlansToSend(ctx)) {
                JSONObject days = new JSONObject();
                for (int d = 0; d < entry.getDays().size(); d++) {
                    JSONObject meals = new JSONObject();
                    // Six meal slots, indexes 0 to 5, each named by FoodDiaryEntryDay's type id;
                    // an empty slot still sends an empty array.
                    for (int i = 0; i < 6; i++) {
                        JSONArray ids = new JSONArray();
                        for (Recipe recipe : entry.getDays().get(d).getRecipesForIndex(i)) {
                            ids.put(recipe.getId());
                        }
                        meals.put(FoodDiaryEntryDay.getTypeIdStringForIndex(i), ids);
                    }
                    days.put("" + d, new JSONObject().put("programmed_meals", meals));
                }
                weeks.put(weekKey(entry.getDate()), new JSONObject().put("days", days));
            }
            return call(ctx, "meal_planner/post", "version_number", version, "changed", changed, "weeks", weeks);
        } catch (Exception e) {
            // Any exception while building stops before call(), so nothing is posted and null
            // comes back.
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getWorkoutPlanner(Context ctx) {
        return call(ctx, "workout_planner/get");
    }

    /**
     * Entries made by a plan subscription are left out: the server lays those out itself.
     */
    public JSONObject postWorkoutPlanner(Context ctx, int version, long changed) {
        try {
            JSONObject weeks = new JSONObject();
            for (QDQPlannerDiaryEntry entry : DataSyncManager.getSharedInstance(ctx).getWorkoutPlansToSend(ctx)) {
                JSONObject days = new JSONObject();
                for (int d = 0; d < entry.days.size(); d++) {
                    JSONObject timed = new JSONObject();
                    for (QDQPlannerEntryItem item : entry.days.get(d).entries) {
                        // One id per item, the first found of: live workout id, search model id,
                        // corrected combined search id, category id; an item with none is skipped.
                        String id = item.realTimeWorkout != null ? item.realTimeWorkout.getId() : item.searchModelId != null ? item.searchModelId
                                : item.searchOptions != null ? item.searchOptions.getCorrectedCombinedId() : item.category != null ? item.category.id : null;
                        // Plan-subscription items are left out here even when they have an id.
                        if (id != null && !item.isSubscription()) {
                            int minute = item.getMinuteOfDayAdjusted();
                            // Key is hour:minute, minutes padded to two digits and hours not
                            // padded: minute 545 gives 9:05, minute 600 gives 10:00.
                            String key = minute / 60 + ":" + (minute % 60 < 10 ? "0" : "") + minute % 60;
                            // Items at the same minute share one array, in list order.
                            timed.put(key, (timed.has(key) ? timed.getJSONArray(key) : new JSONArray()).put(id));
                        }
                    }
                    // A day with nothing to send still goes, with an empty timed_entries.
                    days.put("" + d, new JSONObject().put("timed_entries", timed));
                }
                weeks.put(weekKey(entry.date), new JSONObject().put("days", days));
            }
            return call(ctx, "workout_planner/post", "version_number", version, "changed", changed, "weeks", weeks);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getWorkoutRecords(Context ctx, int version) {
        return call(ctx, "exercise_progress/get", "version_number", version);
    }

    /**
     * Each record goes as its "cat-phase-week-day-exercise" id, its position ("seq") and its sets.
     */
    public JSONObject postWorkoutRecords(Context ctx, int version, List<WorkoutRecord> records) {
        try {
            JSONArray array = new JSONArray();
            for (WorkoutRecord record : records) {
                JSONArray sets = new JSONArray();
                for (WorkoutSetRecord set : record.getRecords()) {
                    // i is the set's time in seconds since the epoch; a null date removes i. w, r,
                    // t and u carry weight, reps, time and unit as the getters give them.
                    sets.put(new JSONObject().put("i", set.getDate() != null ? set.getDate().getTime() / 1000 : null)
                            .put("w", set.getWeight()).put("r", set.getReps()).put("t", set.getTime()).put("u", set.getUnit()));
                }
                // seq takes the record's order field, so the server gets each record's position
                // alongside its id.
                array.put(new JSONObject().put("id", record.getWorkoutId()).put("seq", record.order).put("s", sets));
            }
            return call(ctx, "exercise_progress/post", "version_number", version, "records", array);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject postWorkoutRecordsToDelete(Context ctx, int version, List<String> ids) {
        return call(ctx, "exercise_progress/delete", "version_number", version, "ids", new JSONArray(new ArrayList<>(ids)));
    }

    public JSONObject getVideoWatchHistory(Context ctx, int version) {
        return call(ctx, "watch_history/get", "version_number", version);
    }

    public JSONObject postVideoWatchHistory(Context ctx, int version) {
        // Sends the whole completedWorkouts collection, copied into a list, not only entries added
        // since the last post.
        return call(ctx, "watch_history/post", "version_number", version,
                "watch_history", new JSONArray(new ArrayList<>(DataManager.getSharedInstance(ctx).completedWorkouts)));
    }

    // Forum

    public JSONObject getForumCategories(Activity activity) {
        return cached(activity, "forum/categories");
    }

    public JSONObject forumGetPosts(Context ctx, String categoryId, String userId, String search, int page, String sort, boolean featured) {
        // userId goes as author_id; null filters drop out, while page and featured always go.
        return call(ctx, "forum/posts", "category_id", categoryId, "author_id", userId, "search", search, "page", page, "sort", sort, "featured", featured);
    }

    public JSONObject getForumPost(Context ctx, String postId) {
        return call(ctx, "forum/post", "post_id", postId);
    }

    public JSONObject forumGetReplies(Context ctx, String postId, int page) {
        return call(ctx, "forum/replies", "post_id", postId, "page", page);
    }

    public JSONObject forumGetStories(Context ctx, String categoryId, String userId, String search, int page) {
        return call(ctx, "forum/stories", "category_id", categoryId, "author_id", userId, "search", search, "page", page);
    }

    public JSONObject forumSearchUsers(Context ctx, String search, int page) {
        return call(ctx, "forum/users", "search", search, "page", page);
    }

    public JSONObject forumGetFollowers(Context ctx, String userId, int page) {
        return call(ctx, "forum/followers", "author_id", userId, "page", page);
    }

    public JSONObject forumGetFollowing(Context ctx, String userId, int page) {
        return call(ctx, "forum/following", "author_id", userId, "page", page);
    }

    public JSONObject forumFollowUnfollowUser(Context ctx, String userId, boolean follow) {
        return call(ctx, "forum/follow", "author_id", userId, "follow", follow);
    }

    /**
     * liked is the state before the tap, so a liked post or reply loses the like.
     */
    public JSONObject forumAddRemoveLike(Context ctx, String id, boolean liked) {
        // Same endpoint as postLike but sends the inverse: liked true sends like false.
        return call(ctx, "forum/like", "post_id", id, "like", !liked);
    }

    public JSONObject postLike(Context ctx, boolean like, String postId) {
        // like is sent exactly as given, not inverted.
        return call(ctx, "forum/like", "post_id", postId, "like", like);
    }

    public JSONObject createForumPost(Context ctx, ForumPost post, Bitmap image, Uri video, long videoSize, ForumCategory category, boolean acceptingReplies) {
        // video_size is 0 without a video whatever videoSize says. category must be non-null:
        // category.id is read before call() runs, so its NullPointerException isn't caught.
        return call(ctx, "forum/posts/create", "title", post.title, "content", post.text, "image", jpeg(image),
                "video_size", video != null ? videoSize : 0, "category_id", category.id, "accepting_replies", acceptingReplies);
    }

    public JSONObject editForumPost(Context ctx, String postId, ForumPost post, ForumCategory category, boolean acceptingReplies) {
        return call(ctx, "forum/posts/edit", "post_id", postId, "title", post.title, "content", post.text,
                "category_id", category.id, "accepting_replies", acceptingReplies);
    }

    /**
     * Sends the video's bytes to the upload address the post reply named; true when it was taken.
     */
    public boolean forumUploadVideoToVimeo(Context ctx, String uploadUrl, Uri video) {
        // try-with-resources closes the video stream whatever the outcome.
        try (InputStream in = ctx.getContentResolver().openInputStream(video)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "video/mp4");
            // Chunked mode with 0 uses the default chunk size and streams the body instead of
            // buffering the whole file in memory first.
            connection.setChunkedStreamingMode(0);
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Any 2xx status counts as taken; everything else, including exceptions, gives false.
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public JSONObject forumCreateComment(Context ctx, String postId, String text) {
        return call(ctx, "forum/comments/create", "post_id", postId, "content", text);
    }

    public JSONObject forumEditComment(Context ctx, String commentId, String text) {
        return call(ctx, "forum/comments/edit", "comment_id", commentId, "content", text);
    }

    public JSONObject forumDeletePost(Context ctx, String postId) {
        return call(ctx, "forum/posts/delete", "post_id", postId);
    }

    public JSONObject forumDeleteComment(Context ctx, String commentId) {
        return call(ctx, "forum/comments/delete", "comment_id", commentId);
    }

    public JSONObject reportForumPost(Context ctx, String id, String reportType) {
        return call(ctx, "forum/report", "post_id", id, "reason", reportType);
    }
}
