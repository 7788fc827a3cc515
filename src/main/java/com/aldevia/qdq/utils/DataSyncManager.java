/*
 * Keeps the app's meal planner, workout planner, workout records and video watch history in step
 * with the server through WebService, using one shared instance. Each kind has a version number
 * that is loaded from StorageUtils on creation, sent with requests, updated from responses and
 * written back by storeVersionsAndDates; the two planners also have a change date. Post methods
 * check whether local data holds unsynced items, allow at most one post per 20 seconds per kind
 * with a single pending Timer retry, and make the network call on a new thread. Each response is
 * handed to the main looper, where it is merged into DataManager before the optional delegate is
 * told.
 */
package com.aldevia.qdq.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutSetRecord;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntry;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntryDay;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryDay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncManager {

    /**
     * Created lazily by getSharedInstance. Every caller shares its versions, dates and throttle
     * state.
     */
    private static DataSyncManager sharedInstance;

    /**
     * Version numbers last received from the server, -1 until one is known. Each is sent with the
     * matching request and reset to -1 by clearUserData. workoutRecordVersion is persisted under
     * the key exerciseHistoryVersion, not under its own name.
     */
    public int workoutRecordVersion = -1;
    public int mealPlannerVersion = -1;
    public int workoutPlannerVersion = -1;
    public int videoWatchHistoryVersion = -1;

    /**
     * Change dates for the two planners. When posting they are sent as whole seconds since the
     * epoch, and the current time is sent when a date is null. They are persisted together with
     * the versions.
     */
    public Date mealPlannerChanged;
    public Date workoutPlannerChanged;

    /**
     * Minimum gap in milliseconds between two posts of the same kind, and also the upper bound on
     * a retry delay.
     */
    private final long TIMER_DELAY = 20 * 1000;
    /**
     * Each kind keeps a pending retry Timer, null when none is scheduled, and the wall-clock time
     * of its last post. The time is -1 before the first post, so the first delta is huge and that
     * post is not throttled.
     */
    private Timer workoutRecordTimer;
    private long lastPostedWorkoutRecord = -1;
    private Timer mealPlannerTimer;
    private long lastPostedMealPlanner = -1;
    private Timer workoutPlannerTimer;
    private long lastPostedWorkoutPlanner = -1;
    private Timer videoWatchTimer;
    private long lastPostedVideoWatch = -1;

    /**
     * Creates the instance on the first call and loads stored values with that call's context.
     * Later calls return the same object and do not use their context. There is no locking around
     * the null check.
     */
    static public DataSyncManager getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new DataSyncManager(context);
        }
        return sharedInstance;
    }

    private DataSyncManager(Context context) {
        setup(context);
    }

    /**
     * Missing keys fall back to -1 through getInt, and missing dates stay null. The casts assume
     * StorageUtils returns the same types that storeVersionsAndDates wrote.
     */
    private void setup(Context context) {
        workoutRecordVersion = getInt(context, "exerciseHistoryVersion", -1);
        mealPlannerVersion = getInt(context, "mealPlannerVersion", -1);
        workoutPlannerVersion = getInt(context, "workoutPlannerVersion", -1);
        videoWatchHistoryVersion = getInt(context, "videoWatchHistoryVersion", -1);
        mealPlannerChanged = (Date)StorageUtils.retrieveObject(context, "mealPlannerChanged");
        workoutPlannerChanged = (Date)StorageUtils.retrieveObject(context, "workoutPlannerChanged");
    }

    /**
     * Until the stored flag dataSyncFirstLoad equals 1, every planner day and food diary day is
     * marked unsynced, so the next postMealPlanner and postWorkoutPlanner find work to post. Both
     * lists are saved before the flag is written, so the flag is set only after the reset has been
     * stored.
     */
    public void checkFirstLoad(Context context) {
        int dataSync = getInt(context, "dataSyncFirstLoad", -1);
        if (dataSync != 1) {
            for (QDQPlannerDiaryEntry diary : DataManager.getSharedInstance(context).qdqPlannerDiaries) {
                for (QDQPlannerEntryDay day : diary.days) {
                    day.synced = false;
                }
            }
            for (FoodDiaryEntry entry : DataManager.getSharedInstance(context).foodDiaries) {
                for (FoodDiaryEntryDay day : entry.getDays()) {
                    day.synced = false;
                }
            }

            // Resave these so we don't have to do it again
            DataManager.getSharedInstance(context).saveFoodDiaries(context, null);
            DataManager.getSharedInstance(context).saveQDQPlannerDiaries(context, true, null);
            StorageUtils.storeObject(context, 1, "dataSyncFirstLoad");
        }
    }

    /**
     * Writes all four versions and both dates, so a restart resumes from the same versions through
     * setup.
     */
    public void storeVersionsAndDates(Context context) {
        StorageUtils.storeObject(context, workoutRecordVersion, "exerciseHistoryVersion");
        StorageUtils.storeObject(context, mealPlannerVersion, "mealPlannerVersion");
        StorageUtils.storeObject(context, workoutPlannerVersion, "workoutPlannerVersion");
        StorageUtils.storeObject(context, videoWatchHistoryVersion, "videoWatchHistoryVersion");
        StorageUtils.storeObject(context, mealPlannerChanged, "mealPlannerChanged");
        StorageUtils.storeObject(context, workoutPlannerChanged, "workoutPlannerChanged");
    }

    /**
     * Returns the stored Integer for key, or def when nothing is stored. A stored value of another
     * type fails the cast with ClassCastException.
     */
    private int getInt(Context context, String key, int def) {
        Integer num = (Integer)StorageUtils.retrieveObject(context, key);
        if (num != null) {
            return num;
        }
        return def;
    }

    /**
     * Resets the in-memory sync state to its first-run values and persists the versions and dates.
     * The lastPosted values return to -1, so the next post of each kind is not throttled.
     */
    public void clearUserData(Context context) {
        workoutRecordVersion = -1;
        mealPlannerVersion = -1;
        workoutPlannerVersion = -1;
        videoWatchHistoryVersion = -1;
        lastPostedWorkoutRecord = -1;
        lastPostedMealPlanner = -1;
        lastPostedWorkoutPlanner = -1;
        lastPostedVideoWatch = -1;
        mealPlannerChanged = null;
        workoutPlannerChanged = null;
        storeVersionsAndDates(context);
    }

    /**
     * Starts four independent background fetches with no delegate. They run concurrently and can
     * finish in any order. Of the four, only getVideoWatchHistory returns early when there is no
     * logged-in user.
     */
    public void syncAll(final Context context) {
        getMealPlanner(context, null);
        getWorkoutPlanner(context, null);
        getWorkoutRecords(context, null);
        getVideoWatchHistory(context, null);
    }

    /**
     * Returns false when there is no user or the post is throttled. Returns true when a post was
     * started, or when a fetch was started because nothing was unsynced. Both paths end in
     * processMealPlanner, which replaces the local meal plans with the server's.
     */
    public boolean postMealPlanner(final Context context, final DataSyncManagerDelegate delegate) {
        if (MyApplication.user == null) {
            return false;
        }

        // Check with data manager if we actually have modifications to post
        boolean needToPost = false;
        // Only the five weeks from getWeeksToSend are checked, so unsynced days outside that
        // window never trigger a post. The break leaves only the inner loop; the outer loop keeps
        // running, but the flag stays true.
        for (FoodDiaryEntry entry : getSharedInstance(context).getMealPlansToSend(context)) {
            for (FoodDiaryEntryDay day : entry.getDays()) {
                if (!day.synced) {
                    needToPost = true;
                    break;
                }
            }
        }

        if (needToPost) {
            // Limit the frequency we post to the server. It's ok to call frequently though
            long delta = System.currentTimeMillis() - lastPostedMealPlanner;
            // delta is the time since the last meal planner post. Example: a post 5 s ago gives
            // delta 5000, so a retry is scheduled after 5000 ms. At the retry delta is 10000,
            // still under 20000, so another retry follows after 10000 ms, and the next call sees
            // 20000 and posts. A negative delta, from a clock moved back, gives a 1 ms delay.
            if (delta < TIMER_DELAY) {
                // At most one retry is pending. While it is, further calls return false and rely
                // on that retry.
                if (mealPlannerTimer == null) {
                    mealPlannerTimer = new Timer();
                    mealPlannerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The field is cleared before retrying so the retry can schedule a new
                            // timer if it is throttled again. The retry is handed to the main
                            // thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mealPlannerTimer = null;
                                    postMealPlanner(context, delegate);
                                }
                            });
                        }
                    }, Math.min(Math.max(1, delta), TIMER_DELAY));
                }
                return false;
            }
            // Recorded before the thread starts, so calls that arrive during the request are
            // throttled.
            lastPostedMealPlanner = System.currentTimeMillis();
            new Thread() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    // Converts the change date from milliseconds to whole seconds for the request;
                    // for example, 90,500 ms becomes 90.
                    Date d = mealPlannerChanged != null ? mealPlannerChanged : new Date();
                    JSONObject results = WebService.getInstance().postMealPlanner(context, mealPlannerVersion, d.getTime() / 1000);
                    processMealPlannerOnMainThread(context, results, delegate);
                }
            }.start();
        } else {
            // There is nothing local to send, so the server copy is fetched instead, and the
            // delegate is told after the merge.
            getMealPlanner(context, delegate);
        }
        return true;
    }

    /**
     * Fetches on a new thread and merges on the main thread. Unlike postMealPlanner, it does no
     * user check and no throttling.
     */
    public void getMealPlanner(final Context context, final DataSyncManagerDelegate delegate) {
        new Thread() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                JSONObject results = WebService.getInstance().getMealPlanner(context);
                processMealPlannerOnMainThread(context, results, delegate);
            }
        }.start();
    }

    /**
     * Moves the merge and the delegate callback onto the main looper.
     */
    private void processMealPlannerOnMainThread(final Context context, final JSONObject results, final DataSyncManagerDelegate delegate) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                processMealPlanner(context, results, delegate);
            }
        });
    }

    /**
     * On a response with responseCode 1, the local food diaries are cleared and saved empty before
     * anything is parsed. A response without meal_planner therefore leaves no local meal plans. A
     * null response, or any other code, leaves local data untouched. The delegate is called on
     * every path.
     */
    private void processMealPlanner(Context context, JSONObject results, DataSyncManagerDelegate delegate) {
        if (results != null && results.optInt("responseCode") == 1) {
            DataManager.getSharedInstance(context).foodDiaries = new ArrayList<FoodDiaryEntry>();
            DataManager.getSharedInstance(context).saveFoodDiaries(context, false, null);

            JSONObject mealPlanner = results.optJSONObject("meal_planner");
            if (mealPlanner != null) {
                // Keeps the current version when version_number is missing.
                mealPlannerVersion = mealPlanner.optInt("version_number", mealPlannerVersion);
                JSONObject data = mealPlanner.optJSONObject("data");
                // With no data, the new version is set in memory but not stored. The method
                // returns after calling the delegate, and the local diaries stay empty.
                if (data == null) {
                    if (delegate != null) {
                        delegate.synced();
                    }
                    return;
                }
                JSONObject weeks = data.optJSONObject("weeks");
                JSONObject meals = data.optJSONObject("meals");
                if (weeks == null) {
                    weeks = new JSONObject();
                }
                if (meals == null) {
                    meals = new JSONObject();
                }

                // Recipes are built once from meals, and each week looks them up by key.
                Map<String, Recipe> recipes = new HashMap<String, Recipe>();
                for (Iterator keys = meals.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    recipes.put(key, new Recipe(meals.optJSONObject(key)));
                }
                for (Iterator keys = weeks.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    // A week key that fails to parse falls back to today, so it lands under the
                    // current week. Several server keys in the same week map to one weekKey, and
                    // each of their entries is passed to replaceFoodDiary under that key in turn.
                    Date d = UserInterfaceUtils.safeParseDate(DataManager.DATE_FORMATTER, key, new Date());
                    String weekKey = DataManager.WEEK_FORMATTER.format(d);
                    // The week object is read again from results, and it is the same object as
                    // weeks.optJSONObject(key).
                    FoodDiaryEntry entry = new FoodDiaryEntry(weekKey, results.optJSONObject("meal_planner").optJSONObject("data").optJSONObject("weeks").optJSONObject(key), recipes);
                    DataManager.getSharedInstance(context).replaceFoodDiary(context, weekKey, entry);
                }
                storeVersionsAndDates(context);
            }
        }
        if (delegate != null) {
            delegate.synced();
        }
    }

    /**
     * Same flow as postMealPlanner, for the workout planner. Unsynced days in the five-week window
     * trigger a throttled post; otherwise a fetch runs. Both paths end in processWorkoutPlanner.
     */
    public boolean postWorkoutPlanner(final Context context, final DataSyncManagerDelegate delegate) {
        if (MyApplication.user == null) {
            return false;
        }

        // Check with data manager if we actually have modifications to post
        boolean needToPost = false;
        for (QDQPlannerDiaryEntry entry : getSharedInstance(context).getWorkoutPlansToSend(context)) {
            for (QDQPlannerEntryDay day : entry.getDays()) {
                if (!day.synced) {
                    needToPost = true;
                    break;
                }
            }
        }
        if (needToPost) {
            // Limit the frequency we post to the server. It's ok to call frequently though
            long delta = System.currentTimeMillis() - lastPostedWorkoutPlanner;
            // Same delay rule and single pending retry as the meal planner. The retry is posted to
            // the main thread and clears workoutPlannerTimer before calling again.
            if (delta < TIMER_DELAY) {
                if (workoutPlannerTimer == null) {
                    workoutPlannerTimer = new Timer();
                    workoutPlannerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    workoutPlannerTimer = null;
                                    postWorkoutPlanner(context, delegate);
                                }
                            });
                        }
                    }, Math.min(Math.max(1, delta), TIMER_DELAY));
                }
                return false;
            }
            lastPostedWorkoutPlanner = System.currentTimeMillis();
            new Thread() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    // The change date, or the current time, is sent as whole seconds since the
                    // epoch.
                    Date d = workoutPlannerChanged != null ? workoutPlannerChanged : new Date();
                    JSONObject results = WebService.getInstance().postWorkoutPlanner(context, workoutPlannerVersion, d.getTime() / 1000);
                    processWorkoutPlannerOnMainThread(context, results, delegate);
                }
            }.start();
        } else {
            getWorkoutPlanner(context, delegate);
        }
        return true;
    }

    public void getWorkoutPlanner(final Context context, final DataSyncManagerDelegate delegate) {
        new Thread() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                JSONObject results = WebService.getInstance().getWorkoutPlanner(context);
                processWorkoutPlannerOnMainThread(context, results, delegate);
            }
        }.start();
    }

    private void processWorkoutPlannerOnMainThread(final Context context, final JSONObject results, final DataSyncManagerDelegate delegate) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                processWorkoutPlanner(context, results, delegate);
            }
        });
    }

    /**
     * As in processMealPlanner, responseCode 1 clears and saves the local planner diaries before
     * parsing. Here storeVersionsAndDates runs only when data is present, and the delegate is
     * called on every path, including failure.
     */
    private void processWorkoutPlanner(Context context, JSONObject results, DataSyncManagerDelegate delegate) {
        if (results != null && results.optInt("responseCode") == 1) {
            DataManager.getSharedInstance(context).qdqPlannerDiaries = new ArrayList<QDQPlannerDiaryEntry>();
            DataManager.getSharedInstance(context).saveQDQPlannerDiaries(context, false, null);

            JSONObject workoutPlanner = results.optJSONObject("workout_planner");
            if (workoutPlanner != null) {
                workoutPlannerVersion = workoutPlanner.optInt("version_number", workoutPlannerVersion);
                JSONObject data = workoutPlanner.optJSONObject("data");
                if (data != null) {
                    JSONObject weeks = data.optJSONObject("weeks");
                    if (weeks == null) {
                        weeks = new JSONObject();
                    }
                    // categories and realtime_workouts may be absent. The subscriptions array is
                    // passed to updatePlanSubscriptions even when it is null.
                    JSONObject categories = data.optJSONObject("categories");
                    JSONObject rtWorkouts = data.optJSONObject("realtime_workouts");
                    JSONArray plans = data.optJSONArray("included_plan_subscriptions");
                    DataManager.getSharedInstance(context).updatePlanSubscriptions(context, plans);

                    // Known categories from DataManager seed the map, and server categories with
                    // the same id override them, so weeks can refer to either.
                    Map<String, WorkoutCategory> categoriesMap = new HashMap<String, WorkoutCategory>();
                    for (WorkoutCategory category : DataManager.getSharedInstance(context).categories) {
                        categoriesMap.put(category.id, category);
                    }
                    Map<String, RealTimeWorkout> rtWorkoutsMap = new HashMap<String, RealTimeWorkout>();

                    if (categories != null) {
                        for (Iterator keys = categories.keys(); keys.hasNext(); ) {
                            String key = (String) keys.next();
                            categoriesMap.put(key, new WorkoutCategory(categories.optJSONObject(key)));
                        }
                    }
                    if (rtWorkouts != null) {
                        for (Iterator keys = rtWorkouts.keys(); keys.hasNext(); ) {
                            String key = (String) keys.next();
                            rtWorkoutsMap.put(key, new RealTimeWorkout(rtWorkouts.optJSONObject(key)));
                        }
                    }
                    // Each week entry is built against the shared realtime workout and category
                    // maps. Unparseable keys fall back to the current week, as in the meal
                    // planner.
                    for (Iterator keys = weeks.keys(); keys.hasNext(); ) {
                        String key = (String) keys.next();
                        Date d = UserInterfaceUtils.safeParseDate(DataManager.DATE_FORMATTER, key, new Date());
                        String weekKey = DataManager.WEEK_FORMATTER.format(d);
                        QDQPlannerDiaryEntry entry = new QDQPlannerDiaryEntry(weekKey, weeks.optJSONObject(key), rtWorkoutsMap, categoriesMap);
                        DataManager.getSharedInstance(context).replaceQDQPlannerDiaryEntry(context, weekKey, entry);
                    }
                    storeVersionsAndDates(context);
                }
            }
        }
        if (delegate != null) {
            delegate.synced();
        }
    }

    /**
     * Sends pending workout record deletions with no throttling. Returns quietly when there is no
     * user or nothing to delete.
     */
    public void postWorkoutRecordsToDelete(final Context context, final DataSyncManagerDelegate delegate) {
        if (MyApplication.user == null) {
            return;
        }
        // The copy makes the request and the later removeAll use the same snapshot. Ids added to
        // workoutRecordsToDelete during the request are not removed, and they go out on a later
        // call.
        final List entriesToDelete = new ArrayList(DataManager.getSharedInstance(context).workoutRecordsToDelete);
        if (!entriesToDelete.isEmpty()) {
            new Thread() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    final JSONObject results = WebService.getInstance().postWorkoutRecordsToDelete(context, workoutRecordVersion, entriesToDelete);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Only the sent ids leave the pending list, and only on success. On
                            // failure they stay and are sent again on the next call, and the
                            // delegate is not notified.
                            if (results != null && results.optInt("responseCode") == 1) {
                                DataManager.getSharedInstance(context).workoutRecordsToDelete.removeAll(entriesToDelete);
                                DataManager.getSharedInstance(context).saveWorkoutRecordsToDelete(context, false);
                                if (delegate != null) {
                                    delegate.synced();
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Posts every unsynced workout record, throttled like the planners. Unlike them, no fetch
     * happens when there is nothing to send.
     */
    public void postWorkoutRecords(final Context context, final DataSyncManagerDelegate delegate) {
        if (MyApplication.user == null) {
            return;
        }

        // Check with data manager if we actually have modifications to post
        final List<WorkoutRecord> entries = getSharedInstance(context).getWorkoutRecordsToSend(context);
        // getWorkoutRecordsToSend also rewrites each returned record's workout id from its map key
        // before the list is sent.
        if (!entries.isEmpty()) {
            // Limit the frequency we post to the server. It's ok to call frequently though
            long delta = System.currentTimeMillis() - lastPostedWorkoutRecord;
            if (delta < TIMER_DELAY) {
                if (workoutRecordTimer == null) {
                    workoutRecordTimer = new Timer();
                    workoutRecordTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cleared before retrying so that a throttled retry can schedule a new
                            // timer. This runs on the Timer's thread, not the main thread.
                            workoutRecordTimer = null;
                            postWorkoutRecords(context, delegate);
                        }
                    }, Math.min(Math.max(1, delta), TIMER_DELAY));
                }
                return;
            }
            // Recorded before the request starts, so calls during the request are throttled.
            lastPostedWorkoutRecord = System.currentTimeMillis();
            new Thread() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    final JSONObject results = WebService.getInstance().postWorkoutRecords(context, workoutRecordVersion, entries);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Records are marked synced only on success. On failure they stay
                            // unsynced and are sent again on a later call, and the delegate is not
                            // called.
                            if (results != null && results.optInt("responseCode") == 1) {
                                for (WorkoutRecord entry : entries) {
                                    entry.synced = true;
                                }
                                DataManager.getSharedInstance(context).saveWorkoutRecords(context, false);
                                if (delegate != null) {
                                    delegate.synced();
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Fetches records newer than workoutRecordVersion and merges them on the main thread. Each
     * top-level key of data is combined with a record id into a workout id, and each record is
     * added through addWorkoutRecord.
     */
    public void getWorkoutRecords(final Context context, final DataSyncManagerDelegate delegate) {
        new Thread() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                final JSONObject results = WebService.getInstance().getWorkoutRecords(context, workoutRecordVersion);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null result skips everything, including the delegate. Any non-null
                        // result, even with another responseCode, calls the delegate and stores
                        // the versions and dates.
                        if (results != null) {
                            if (results.optInt("responseCode") == 1) {
                                JSONObject exerciseProgress = results.optJSONObject("exercise_progress");
                                if (exerciseProgress != null) {
                                    // Keeps the current version when version_number is missing.
                                    workoutRecordVersion = exerciseProgress.optInt("version_number", workoutRecordVersion);
                                    JSONObject data = exerciseProgress.optJSONObject("data");
                                    if (data != null) {

                                        for (Iterator keys = data.keys(); keys.hasNext(); ) {
                                            String key = (String) keys.next();

                                            JSONArray rtSetObjectArray = data.optJSONArray(key);
                                            JSONObject rtSetObjectDict = data.optJSONObject(key);

                                            // A key's value is either an array of records or an
                                            // object. The array form is checked first.
                                            if (rtSetObjectArray != null) {
                                                // Each array element carries its own id and sequence
                                                for (int i = 0; i < rtSetObjectArray.length(); i++) {
                                                    // Example: key 12 and an element with id 34 and seq
                                                    // 2 give rtId -12-34 and dateKey -12-34-2. Elements
                                                    // without a positive id are skipped, and a missing
                                                    // seq counts as 0.
                                                    int id = rtSetObjectArray.optJSONObject(i).optInt("id", -1);
                                                    int seq = rtSetObjectArray.optJSONObject(i).optInt("seq", 0);
                                                    if (id > 0) {
                                                        String rtId = "-" + key + "-" + id;
                                                        String dateKey = rtId + "-" + seq;
                                                        addWorkoutRecord(context, dateKey, rtId, seq, rtSetObjectArray.optJSONObject(i), "" + id);
                                                    }
                                                }
                                            } else if (rtSetObjectDict != null) {

                                                // Either nested objects keyed by index, or a single record with id and seq at the top level
                                                for (Iterator innerKeys = rtSetObjectDict.keys(); innerKeys.hasNext(); ) {
                                                    String innerKey = (String) innerKeys.next();
                                                    if (!"id".equalsIgnoreCase(innerKey) && !"seq".equalsIgnoreCase(innerKey)) {
                                                        JSONObject recordDict = rtSetObjectDict.optJSONObject(innerKey);
                                                        // Nested values that are not objects, or that have
                                                        // no id, are ignored.
                                                        if (recordDict == null || !recordDict.has("id")) {
                                                        } else {
                                                            int id = recordDict.optInt("id", -1);
                                                            if (id > 0) {
                                                                int seq = recordDict.optInt("seq", 0);
                                                                String rtId = "-" + key + "-" + id;
                                                                String dateKey = rtId + "-" + seq;
                                                                addWorkoutRecord(context, dateKey, rtId, seq, recordDict, "" + id);
                                                            }
                                                        }
                                                    } else if ("id".equalsIgnoreCase(innerKey)) {
                                                        int id = rtSetObjectDict.optInt("id", -1);
                                                        if (id <= 0) {
                                                        } else {
                                                            int seq = rtSetObjectDict.optInt("seq", 0);
                                                            String rtId = "-" + key + "-" + id;
                                                            String dateKey = rtId + "-" + seq;
                                                            addWorkoutRecord(context, dateKey, rtId, seq, rtSetObjectDict, "" + id);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Saved and recounted whenever exercise_progress is present,
                                    // even if data was missing.
                                    DataManager.getSharedInstance(context).saveWorkoutRecords(context, false);
                                    DataManager.getSharedInstance(context).calculateWorkoutRecordDaysCompleted();
                                }
                            }
                            if (delegate != null) {
                                delegate.synced();
                            }
                            storeVersionsAndDates(context);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Builds a synced record for one server entry and hands it to DataManager under dateKey; index
     * becomes the record's order. Sets under s come either as an array, kept in order with the set
     * numbers from the JSON, or as an object keyed 0, 1, 2 and so on, where each set is numbered
     * key plus one.
     */
    private void addWorkoutRecord(Context context, String dateKey, String rtId, int index, JSONObject rtWorkoutObj, String id) {
        WorkoutRecord tempRecord = new WorkoutRecord(0);
        tempRecord.setWorkoutId(rtId);
        tempRecord.order = index;
        tempRecord.synced = true;

        JSONArray setsArray = rtWorkoutObj.optJSONArray("s");
        if (setsArray != null) {
            for (int i = 0; i < setsArray.length(); i++) {
                tempRecord.getRecords().add(new WorkoutSetRecord(setsArray.optJSONObject(i)));
            }
        }
        JSONObject setsDict = rtWorkoutObj.optJSONObject("s");
        if (setsDict != null) {
            // Only keys "0" up to length minus 1 are looked up, and missing ones are skipped.
            for (int i = 0; i < setsDict.length(); i++) {
                JSONObject setObj = setsDict.optJSONObject("" + i);
                if (setObj != null) {
                    WorkoutSetRecord obj = new WorkoutSetRecord(setObj);
                    obj.setSet(i + 1);
                    tempRecord.getRecords().add(obj);
                }
            }
        }
        DataManager.getSharedInstance(context).setNewExerciseRecord(dateKey, tempRecord);
    }

    /**
     * Fetches the watch history on a new thread. Processing and the delegate call are posted to
     * the main looper in that order, so the delegate runs after the history is merged.
     */
    public void getVideoWatchHistory(final Context context, final DataSyncManagerDelegate delegate) {
        if (MyApplication.user == null) {
            return;
        }
        new Thread() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                JSONObject results = WebService.getInstance().getVideoWatchHistory(context, videoWatchHistoryVersion);
                processVideoWatchHistoryJSONOnMainThread(context, results);
                notifySyncedOnMainThread(delegate);
            }
        }.start();
    }

    /**
     * Posts the watch history with time-based throttling only, since there is no local unsynced
     * check. The throttled retry calls this method again on the Timer's thread. The response is
     * merged the same way as a fetch.
     */
    public void postVideoWatchHistory(final Context context, final DataSyncManagerDelegate delegate) {
        if (MyApplication.user == null) {
            return;
        }

        long videoDelta = System.currentTimeMillis() - lastPostedVideoWatch;
        // Same delay rule as the other posts: 5 s after a post, the retry waits 5000 ms, then
        // checks again.
        if (videoDelta < TIMER_DELAY) {
            if (videoWatchTimer == null) {
                videoWatchTimer = new Timer();
                videoWatchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        videoWatchTimer = null;
                        postVideoWatchHistory(context, delegate);
                    }
                }, Math.min(Math.max(1, videoDelta), TIMER_DELAY));
            }
            return;
        }

        lastPostedVideoWatch = System.currentTimeMillis();
        new Thread() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                JSONObject results = WebService.getInstance().postVideoWatchHistory(context, videoWatchHistoryVersion);
                processVideoWatchHistoryJSONOnMainThread(context, results);
                notifySyncedOnMainThread(delegate);
            }
        }.start();
    }

    private void processVideoWatchHistoryJSONOnMainThread(final Context context, final JSONObject results) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                processVideoWatchHistoryJSON(context, results);
            }
        });
    }

    /**
     * Posted after the processing runnable from the same thread, so the main looper runs it
     * second.
     */
    private void notifySyncedOnMainThread(final DataSyncManagerDelegate delegate) {
        if (delegate == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.synced();
            }
        });
    }

    /**
     * Needs responseCode 1 and a watch_history object; otherwise nothing changes and nothing is
     * stored. A missing version_number sets the version to 0, not back to -1.
     */
    private void processVideoWatchHistoryJSON(Context context, JSONObject results) {
        if (results != null && results.optInt("responseCode") == 1 && results.optJSONObject("watch_history") != null) {
            videoWatchHistoryVersion = results.optJSONObject("watch_history").optInt("version_number");
            JSONObject history = results.optJSONObject("watch_history").optJSONObject("data");
            JSONArray watchHistory = null;
            // data may be either an object holding a watch_history array or the array itself.
            if (history == null) {
                watchHistory = results.optJSONObject("watch_history").optJSONArray("data");
            } else {
                watchHistory = history.optJSONArray("watch_history");
            }
            if (watchHistory != null) {
                for (int i = 0; i < watchHistory.length(); i++) {
                    // Elements that are not numbers read as 0, giving the id "0". Each id is
                    // passed to completeRealtimeWorkout, and the completed list is saved once
                    // after the loop.
                    String rtId = "" + watchHistory.optInt(i);
                    DataManager.getSharedInstance(context).completeRealtimeWorkout(context, rtId, null, null, false, false);
                }
                DataManager.getSharedInstance(context).saveCompletedWorkouts(context);
            }
            storeVersionsAndDates(context);
        }
    }

    /**
     * Returns five Mondays, from two weeks before this week's Monday to two weeks after it, each a
     * fixed 604,800,000 ms apart.
     */
    public List<Date> getWeeksToSend() {
        List<Date> weeksToSend = new ArrayList<Date>();
        Date today = UserInterfaceUtils.getMondayOfWeek(new Date());
        for (int i = -2; i < 3; i++) {
            Date date = new Date(today.getTime() + i * (7 * 24 * 3600 * 1000L));
            weeksToSend.add(date);
        }
        return weeksToSend;
    }

    /**
     * Builds one entry per week from getWeeksToSend, looked up by its WEEK_FORMATTER key through
     * getOrCreateFoodDiary, so the list always has five items.
     */
    public List<FoodDiaryEntry> getMealPlansToSend(Context context) {
        List<FoodDiaryEntry> entriesToSend = new ArrayList<FoodDiaryEntry>();
        for (Date date : getWeeksToSend()) {
            FoodDiaryEntry entry = DataManager.getSharedInstance(context).getOrCreateFoodDiary(context, DataManager.WEEK_FORMATTER.format(date));
            entriesToSend.add(entry);
        }
        return entriesToSend;
    }

    /**
     * Builds one planner entry per week from getWeeksToSend through
     * getOrCreateQDQPlannerDiaryEntry, so the list always has five items.
     */
    public List<QDQPlannerDiaryEntry> getWorkoutPlansToSend(Context context) {
        List<QDQPlannerDiaryEntry> entriesToSend = new ArrayList<QDQPlannerDiaryEntry>();
        for (Date date :  getWeeksToSend()) {
            entriesToSend.add(DataManager.getSharedInstance(context).getOrCreateQDQPlannerDiaryEntry(context, DataManager.WEEK_FORMATTER.format(date)));
        }
        return entriesToSend;
    }

    /**
     * Collects records not yet synced from DataManager.workoutRecords. Each record's workout id is
     * set from its map key with stripSequenceFromString, so this call changes the records it
     * returns.
     */
    public List<WorkoutRecord> getWorkoutRecordsToSend(Context context) {
        List<WorkoutRecord> recordsToSend = new ArrayList<WorkoutRecord>();
        Map<String, WorkoutRecord> records = DataManager.getSharedInstance(context).workoutRecords;
        for (String identifier : records.keySet()) {
            WorkoutRecord entry = records.get(identifier);
            if (entry != null && !entry.synced) {
                String key = stripSequenceFromString(identifier);
                entry.setWorkoutId(key);
                recordsToSend.add(entry);
            }
        }
        return recordsToSend;
    }

    /**
     * Drops one leading dash and, when more than five dash-separated parts remain, keeps the first
     * five joined by dashes. Example: -a-b-c-d-e-f becomes a-b-c-d-e, while -12-34-2 has three
     * parts and becomes 12-34-2.
     */
    public String stripSequenceFromString(String s) {
        if (s.startsWith("-")) {
            s = s.substring(1);
        }
        String[] components = s.split("-");
        if (components.length > 5) {
            List<String> strList = new ArrayList<String>(Arrays.asList(components));
            return UserInterfaceUtils.join("-", strList.subList(0, 5));
        }
        return s;
    }
}
