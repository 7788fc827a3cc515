/*
 * Sets up process-wide state at launch and schedules workout reminders while the app is in the
 * background. onCreate registers for process lifecycle events, fixes THIS, restores the stored
 * User, installs a Picasso singleton, then starts the sync and achievement managers. The static
 * user is saved and cleared through StorageUtils under USER_KEY. Each ON_STOP rebuilds tagged
 * WorkManager jobs from DataManager's planner diaries, and each ON_START cancels them by that tag.
 */
package com.aldevia.qdq;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.aldevia.qdq.activities.account.ReminderWorker;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryDay;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.StorageUtils;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MyApplication extends Application implements LifecycleObserver {

    private static final String PICASSO_CACHE = "picasso-cache";

    /**
     * One tag for every reminder job lets both lifecycle handlers cancel the whole batch at once.
     */
    private String REMINDER_TAG = "reminders";

    public static String USER_KEY = "user";

    public static MyApplication THIS;
    public static User user;

    public static boolean USE_PARSE = true;
    public static final boolean USE_WEB_SERVICES = true;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // THIS must be set before checkApplicationState, which passes it to StorageUtils when
        // restoring the user.
        if (THIS == null)
            THIS = this;
        checkApplicationState(this);
        setupPicasso();

        DataSyncManager.getSharedInstance(this).checkFirstLoad(this);

        AchievementManager.getSharedInstance(this);
    }

    /**
     * Static so code holding any Application can refill THIS and the cached user when they are
     * null; a user already in memory is not reloaded.
     */
    public static void checkApplicationState(Application application) {
        if (THIS == null && application instanceof MyApplication)
            THIS = (MyApplication) application;

        if (user == null)
            user = (User) StorageUtils.retrieveObject(THIS, USER_KEY);
    }

    private void setupPicasso() {

        Picasso.Builder builder = new Picasso.Builder(this);
        OkHttp3Downloader downloader = new OkHttp3Downloader(this, Integer.MAX_VALUE);
        builder.downloader(downloader);
        Picasso built = builder.build();
        // Picasso lets the singleton be set only once, so this must run a single time and before
        // any other Picasso use.
        Picasso.setSingletonInstance(built);
    }

    public static void saveUser(Context context) {
        StorageUtils.storeObject(context, user, USER_KEY);
    }

    /**
     * A null user is ignored, leaving the current login and stored copy as they were.
     */
    public static void loginUser(User user, Context context) {
        if (user != null) {
            MyApplication.user = user;
            StorageUtils.storeObject(context, user, USER_KEY);
        }
    }

    public static void logoutUser(Context context) {
        user = null;
        // Storing null overwrites the saved user so a later checkApplicationState does not restore
        // it.
        StorageUtils.storeObject(context, null, USER_KEY);
    }

    public static boolean isSubscribed() {
        // Only the exact status string "active" counts; a missing user or status gives false.
        return (user != null && "active".equals(user.subscriptionStatus));
    }

    /**
     * Recursively deletes the PICASSO_CACHE folder under the app cache directory, if it exists.
     */
    public static void clearCache(Context context) {
        File f = new File(context.getApplicationContext().getCacheDir(), PICASSO_CACHE);
        if (f.exists()) {
            deleteFolder(f);
        }
    }

    private static void deleteFolder(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File child : files) {
                deleteFolder(child);
            }
        }
        f.delete();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        // Drops pending reminders while the app is visible; they are rebuilt on the next ON_STOP.
        WorkManager.getInstance(this).cancelAllWorkByTag(REMINDER_TAG);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        // A scheduling exception is caught and logged rather than thrown out of the lifecycle
        // callback.
        try {
            setupLocalNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupLocalNotifications() {

        // Cancelling first keeps repeated background transitions from stacking duplicate jobs.
        WorkManager.getInstance(this).cancelAllWorkByTag(REMINDER_TAG);

        long warningSeconds = 300;

        SimpleDateFormat simpleDateFormat = UserInterfaceUtils.getSimpleDateFormat("dd MMMM yyyy", true);
        DataManager dataManager = DataManager.getSharedInstance(this);
        for (QDQPlannerDiaryEntry diaryEntry : dataManager.qdqPlannerDiaries) {
            long currentTS = System.currentTimeMillis();

            // dayIndex counts days within this diary and advances after each day's entries. With
            // dayIndex 2, minuteOfDay 540 and the 300-second lead, the reminder falls (172800 +
            // 32400 - 300) * 1000 = 204,900,000 ms after the parsed diary date.
            int dayIndex = 0;
            for (QDQPlannerEntryDay entryDay : diaryEntry.days) {
                for (QDQPlannerEntryItem entryItem : entryDay.entries) {
                    long entryTS = 0;
                    try {
                        // If parsing fails entryTS stays 0, so the time lands in the past and the
                        // entry is skipped unless the workout branch replaces it.
                        entryTS = simpleDateFormat.parse(diaryEntry.date).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Offsets are in seconds; the parsed date is already in milliseconds
                    entryTS += ((dayIndex * 24 * 3600L) + (entryItem.minuteOfDay * 60L) - warningSeconds) * 1000L;

                    String text;
                    if (entryItem.realTimeWorkout != null) {
                        text = "You have a workout in 5 minutes - " + entryItem.realTimeWorkout.getName();
                        // Workouts not from the library use their posted time in milliseconds
                        // minus five minutes instead of the diary-based time.
                        if (!entryItem.isFromLibrary)
                            entryTS = entryItem.realTimeWorkout.getDatePosted() - (warningSeconds * 1000);
                    } else
                        text = "You have a workout in 5 minutes";

                    if (entryTS < currentTS)
                        continue;
                    long nextTS = entryTS;

                    // The testing flag fires each reminder ten seconds from now, while the log
                    // still shows the real time.
                    if (UserInterfaceUtils.TESTING_SHORT_REMINDERS)
                        nextTS = currentTS + 10000;

                    Data data = new Data.Builder()
                            .putString("text", text)
                            .build();

                    // The delay is measured from currentTS; entries earlier than it were skipped
                    // above, so the delay is never negative.
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ReminderWorker.class)
                            .setInitialDelay(nextTS - currentTS, TimeUnit.MILLISECONDS)
                            .setInputData(data).addTag(REMINDER_TAG).build();
                    WorkManager.getInstance(this).enqueue(workRequest);
                    Log.d("MyApplication", "Setting reminder: " + text + " for date: " + new Date(entryTS) + "(" + new Date(nextTS) + ")");
                }
                dayIndex++;
            }
        }
    }

}
