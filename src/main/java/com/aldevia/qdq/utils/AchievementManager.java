/*
 * Counts workouts and awards achievements, persisting four objects through StorageUtils: the
 * per-day workout keys, the attained ids, the shown ids and the first-use date. trackKey feeds the
 * day map. isAttained tests an id with qualifies and records it once earned. checkAndShow and
 * getAchievementsAttained both go through isAttained, so achievements are awarded whenever they
 * are looked at. One shared instance built on the application context holds all this state, and
 * its methods that change the lists are synchronized.
 */
package com.aldevia.qdq.utils;

import android.app.Activity;
import android.content.Context;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.model.Achievement;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the completed workouts by day (a key counts once per day) and the achievements earned
 * from them, and shows each newly earned achievement once. Ids: "01" a week (Monday to Sunday)
 * with a workout every day, "02" a calendar month with a workout every day, "03" a year since
 * joining, "04" to "19" the workout counts, "20" the user's birthday.
 */
public class AchievementManager {

    /**
     * Storage keys for the four persisted objects; renaming one loses whatever was stored under
     * the old key.
     */
    private static final String WORKOUT_DAYS_KEY = "achievementWorkoutDays";
    private static final String ATTAINED_KEY = "achievementsAttained";
    private static final String SHOWN_KEY = "achievementsShown";
    private static final String FIRST_USE_KEY = "achievementsFirstUse";

    /**
     * Index i of COUNTS, COUNT_IMAGES, COUNT_VIDEOS and WORKOUT_IDS describes the same
     * achievement, so all four arrays must keep the same length and order. For example, index 3 is
     * 10 workouts with id "07".
     */
    private static final int[] COUNTS = {1, 3, 5, 10, 15, 20, 30, 40, 50, 75, 100, 150, 200, 250, 500, 1000};
    private static final int[] COUNT_IMAGES = {R.drawable.achmnt_oneworkout, R.drawable.achmnt_threeworkouts,
            R.drawable.achmnt_fiveworkouts, R.drawable.achmnt_tenworkouts, R.drawable.achmnt_fifteenworkouts,
            R.drawable.achmnt_twentyworkouts, R.drawable.achmnt_thirtyworkouts, R.drawable.achmnt_fourtyworkouts,
            R.drawable.achmnt_fiftyworkouts, R.drawable.achmnt_seventyfiveworkouts, R.drawable.achmnt_hundredworkouts,
            R.drawable.achmnt_hundredfiftyworkouts, R.drawable.achmnt_twohundredworkouts,
            R.drawable.achmnt_twohundredfiftyworkouts, R.drawable.achmnt_fivehundredworkouts,
            R.drawable.achmnt_thousandworkouts};
    private static final int[] COUNT_VIDEOS = {R.raw.oneworkout, R.raw.threeworkouts, R.raw.fiveworkouts,
            R.raw.tenworkouts, R.raw.fifteenworkouts, R.raw.twentyworkouts, R.raw.thirtyworkouts, R.raw.fourtyworkouts,
            R.raw.fiftyworkouts, R.raw.seventyfiveworkouts, R.raw.hundredworkouts, R.raw.hundredfiftyworkouts,
            R.raw.twohundredworkouts, R.raw.twohundredfiftyworkouts, R.raw.fivehundredworkouts, R.raw.thousandworkouts};
    private static final String[] WORKOUT_IDS = {"04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19"};
    /**
     * Puts the week and month ids in front of the count ids; the anniversary and birthday ids are
     * in neither list.
     */
    private static final String[] ALL_WORKOUT_IDS = {"01", "02", "04", "05", "06", "07", "08", "09", "10", "11", "12",
            "13", "14", "15", "16", "17", "18", "19"};

    private static AchievementManager sharedInstance;

    private final Context context;
    /**
     * Writes days as the keys of workoutDays, and qualifies uses it to parse them back, so both
     * sides must use this same pattern.
     */
    private final SimpleDateFormat dayFormatter = UserInterfaceUtils.getSimpleDateFormat(true);
    private final List<Achievement> achievements = new ArrayList<>();
    /**
     * Maps each day string to the set of workout keys tracked on that day.
     */
    private HashMap<String, HashSet<String>> workoutDays;
    private ArrayList<String> attained;
    private ArrayList<String> shown;
    /**
     * The joining date used when the loaded user has no memberSince.
     */
    private Date firstUse;

    public static AchievementManager getSharedInstance(Context context) {
        // The first caller's context builds the instance; later callers' contexts are ignored.
        if (sharedInstance == null) {
            sharedInstance = new AchievementManager(context);
        }
        return sharedInstance;
    }

    @SuppressWarnings("unchecked")
    private AchievementManager(Context context) {
        // Keeps the application context so that the long-lived instance doesn't hold on to an
        // activity.
        this.context = context.getApplicationContext();
        workoutDays = (HashMap<String, HashSet<String>>) retrieve(WORKOUT_DAYS_KEY, new HashMap<String, HashSet<String>>());
        attained = (ArrayList<String>) retrieve(ATTAINED_KEY, new ArrayList<String>());
        shown = (ArrayList<String>) retrieve(SHOWN_KEY, new ArrayList<String>());
        // On the first run this is the current time; storing it at once keeps the same date on
        // later launches.
        firstUse = (Date) retrieve(FIRST_USE_KEY, new Date());
        StorageUtils.storeObject(this.context, firstUse, FIRST_USE_KEY);

        achievements.add(new Achievement("01", R.drawable.achmnt_completeweek, R.raw.completeweek, "Complete Week", "You worked out every day of a week."));
        achievements.add(new Achievement("02", R.drawable.achmnt_perfectmonth, R.raw.perfectmonth, "Perfect Month", "You worked out every day of a month."));
        achievements.add(new Achievement("03", R.drawable.achmnt_anniversary, R.raw.anniversary, "Anniversary", "A whole year of training. Happy anniversary!"));
        // Adds the count achievements in COUNTS order. For example, i = 0 gives "04", "First
        // Workout", and i = 9 gives "13", "75 Workouts".
        for (int i = 0; i < COUNTS.length; i++) {
            achievements.add(new Achievement(WORKOUT_IDS[i], COUNT_IMAGES[i], COUNT_VIDEOS[i],
                    COUNTS[i] == 1 ? "First Workout" : COUNTS[i] + " Workouts",
                    COUNTS[i] == 1 ? "You completed your first workout." : "You have completed " + COUNTS[i] + " workouts."));
        }
        // The birthday achievement is added last, so it also comes last in
        // getAchievementsAttained.
        achievements.add(new Achievement("20", R.drawable.achmnt_birthday, R.raw.birthday, "Happy Birthday", "Happy birthday! Have a great day."));
    }

    private Serializable retrieve(String key, Serializable def) {
        Serializable stored = StorageUtils.retrieveObject(context, key);
        // Falls back to the given default when nothing is stored under the key.
        return stored != null ? stored : def;
    }

    /**
     * Records a completed workout under today's date.
     */
    public synchronized void trackKey(String key) {
        // Workouts are keyed by day, so the week and month checks see a day as done once any key
        // is tracked on it.
        String day = dayFormatter.format(new Date());
        HashSet<String> keys = workoutDays.get(day);
        if (keys == null) {
            keys = new HashSet<>();
            workoutDays.put(day, keys);
        }
        // HashSet.add returns false for a key already tracked today, so a repeat neither counts
        // nor rewrites storage; the same key on another day does count again.
        if (keys.add(key)) {
            StorageUtils.storeObject(context, workoutDays, WORKOUT_DAYS_KEY);
        }
    }

    public synchronized List<Achievement> getAchievementsAttained() {
        // Runs every check first, so achievements earned since the last look are recorded before
        // the list is built.
        for (Achievement achievement : achievements) {
            isAttained(achievement.id);
        }
        List<Achievement> list = new ArrayList<>();
        // The list keeps the constructor's order, not the order in which achievements were earned.
        for (Achievement achievement : achievements) {
            if (attained.contains(achievement.id)) {
                list.add(achievement);
            }
        }
        return list;
    }

    public void checkAndShowWorkouts(Activity activity) {
        // Checks only the workout count achievements; checkAndShowAllWorkouts also checks the week
        // and month ones.
        checkAndShow(activity, WORKOUT_IDS);
    }

    public void checkAndShowAllWorkouts(Activity activity) {
        checkAndShow(activity, ALL_WORKOUT_IDS);
    }

    /**
     * Shows the first of the given achievements that is attained and has not been shown yet.
     * Returns true when one is shown.
     */
    public synchronized boolean checkAndShow(Activity activity, String[] achievementIds) {
        for (String id : achievementIds) {
            // Ids are tried in array order and at most one achievement is shown per call, so
            // several newly earned ones appear over several calls.
            if (isAttained(id) && !shown.contains(id)) {
                // The id is marked and stored as shown before the dialog opens, so it is not
                // offered again even if the dialog is closed straight away.
                shown.add(id);
                StorageUtils.storeObject(context, shown, SHOWN_KEY);
                for (Achievement achievement : achievements) {
                    if (achievement.id.equals(id)) {
                        new AchievementDialog(activity, achievement).show();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An achievement stays attained once earned, so a birthday counts after the day has passed.
     */
    private boolean isAttained(String id) {
        // Ids already earned return here, so qualifies runs only for ids not yet earned.
        if (attained.contains(id)) {
            return true;
        }
        if (!qualifies(id)) {
            return false;
        }
        attained.add(id);
        StorageUtils.storeObject(context, attained, ATTAINED_KEY);
        return true;
    }

    private boolean qualifies(String id) {
        Calendar calendar = Calendar.getInstance();
        switch (id) {
            case "01":
            case "02":
                // Each recorded day is tried as a starting day; only a Monday can start a week and
                // only the 1st can start a month.
                for (String day : workoutDays.keySet()) {
                    // A day string that fails to parse is read as today.
                    calendar.setTime(UserInterfaceUtils.safeParseDate(dayFormatter, day, new Date()));
                    boolean week = "01".equals(id);
                    if (week ? calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY : calendar.get(Calendar.DAY_OF_MONTH) != 1) {
                        continue;
                    }
                    // The length is 7 for a week, or the month's actual number of days, such as 28
                    // or 29 for February.
                    int length = week ? 7 : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int i = 1;
                    // The starting day is already in the map, so only the following length - 1
                    // days are checked. Example: a Monday with workouts through Sunday runs i from
                    // 1 to 6, finds every day, and ends with i = 7 = length. A missing Wednesday
                    // breaks the loop at i = 2.
                    for (; i < length; i++) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        if (!workoutDays.containsKey(dayFormatter.format(calendar.getTime()))) {
                            break;
                        }
                    }
                    if (i == length) {
                        return true;
                    }
                }
                return false;
            case "03":
                // The server's joining date is used when a loaded user has one; otherwise the
                // local first use is used.
                Date joined = MyApplication.user != null && MyApplication.user.memberSince != null ? MyApplication.user.memberSince : firstUse;
                // The calendar now holds this moment one year ago, and a joining date on or before
                // it qualifies. For example, joining 400 days ago qualifies, but 300 days ago does
                // not.
                calendar.add(Calendar.YEAR, -1);
                return !joined.after(calendar.getTime());
            case "20":
                if (MyApplication.user == null || MyApplication.user.getDobToUse() == null) {
                    return false;
                }
                // Only the day and month are compared, so the year of birth doesn't matter.
                SimpleDateFormat dayOfYear = UserInterfaceUtils.getSimpleDateFormat("ddMM");
                return dayOfYear.format(MyApplication.user.getDobToUse()).equals(UserInterfaceUtils.getSimpleDateFormat("ddMM", true).format(new Date()));
            default:
                // Adds up all keys over all days. For example, a total of 12 earns the ids for 1,
                // 3, 5 and 10 workouts but not the one for 15.
                int count = 0;
                for (HashSet<String> keys : workoutDays.values()) {
                    count += keys.size();
                }
                for (int i = 0; i < WORKOUT_IDS.length; i++) {
                    if (WORKOUT_IDS[i].equals(id)) {
                        return count >= COUNTS[i];
                    }
                }
                // Any id that is not in WORKOUT_IDS never qualifies here.
                return false;
        }
    }
}
