/*
 * Checks that sending the home screen to the background queues planner reminders in WorkManager
 * and that a due reminder posts a notification. The test first seeds one planner week with three
 * library entries in the shared DataManager. It then starts LoginHomeActivity and pauses and stops
 * it while the app's short-reminder switch is on, so reminders fall due within seconds. Finally it
 * counts the ENQUEUED work tagged "reminders" and keeps advancing the main looper until the
 * NotificationManager shadow holds a notification, whose text and channel it checks.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;

public class ReminderTest extends AccountTestBase {

    /** Going to the background schedules a reminder per future planner entry; run, it posts its notification. */
    @Test
    public void plannerEntryReminderIsPostedWhenDue() throws Exception {
        // Creates and initializes the ProcessLifecycleOwner initializer provider under this
        // authority, so the process lifecycle is set up before the activity starts.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.aldevia.qdq.lifecycle-process");
        // Labels the week with today's date, formatted as day, full month name and year.
        QDQPlannerDiaryEntry week = new QDQPlannerDiaryEntry(UserInterfaceUtils.getSimpleDateFormat("dd MMMM yyyy", true).format(new Date()));
        for (int day : new int[]{0, 1, 2}) {
            QDQPlannerEntryItem item = new QDQPlannerEntryItem();
            item.isFromLibrary = true;
            // Day 0's entry is at minute 0 (midnight), and days 1 and 2 are at 9 * 60 = 540
            // (09:00); only two reminders are expected below, so one of the three entries is not
            // scheduled.
            item.minuteOfDay = day == 0 ? 0 : 9 * 60;
            week.days.get(day).entries.add(item);
        }
        DataManager.getSharedInstance(app).qdqPlannerDiaries.add(week);

        ActivityController<LoginHomeActivity> screen = Robolectric.buildActivity(LoginHomeActivity.class).setup();
        // The switch is set after setup and before the pause, and the finally block resets this
        // static so later tests get normal reminder times.
        UserInterfaceUtils.TESTING_SHORT_REMINDERS = true; // the app's own switch: due in 10 s
        try {
            screen.pause().stop();
            // Advances the main looper by one second so the work posted on stop runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            UserInterfaceUtils.TESTING_SHORT_REMINDERS = false;
        }
        int enqueued = 0; // WorkManager outlives the sandbox's apps: count what is waiting now
        // get() blocks on the future of work infos, then only ENQUEUED items are counted.
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosByTag("reminders").get()) if (w.getState() == WorkInfo.State.ENQUEUED) enqueued++;
        assertEquals(2, enqueued);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each poll advances the main looper by a second; the 20000 ms limit leaves room beyond
        // the 10 s due time.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !shadowOf(nm).getAllNotifications().isEmpty();
        }, 20000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("You have a workout in 5 minutes", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("reminders", n.getChannelId());
    }
}
