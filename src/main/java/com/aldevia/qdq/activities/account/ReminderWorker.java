/*
 * Shows a reminder notification when WorkManager runs this worker, using the "text" string from
 * its input data as the body. Tapping the notification opens SplashActivity on a back stack built
 * from its declared parents. The "reminders" channel is created first on Android O and later, so
 * the notification can be posted to it.
 */
package com.aldevia.qdq.activities.account;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;

public class ReminderWorker extends Worker {

    /**
     * Kept so doWork can read the input data.
     */
    private WorkerParameters params;

    public ReminderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        params = workerParams;
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Intent resultIntent = new Intent(context, SplashActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The channel must exist before notifying on O and later; creating an existing channel
        // again has no effect.
        createNotificationChannel(context);

        String s = params.getInputData().getString("text");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "reminders")
                .setContentText(s)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(s))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(resultPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Uses the fixed id 0, so each reminder replaces any previous one still showing.
        notificationManager.notify(0, mBuilder.build());

        return Result.success();
    }

    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "QDQ reminders";
            String description = "QDQ Reminders";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the "reminders" id passed to the builder in doWork.
            NotificationChannel channel = new NotificationChannel("reminders", name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
