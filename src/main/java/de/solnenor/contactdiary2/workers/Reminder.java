/*
 * Runs as a WorkManager job. When the reminder setting is on, it posts a notification asking for
 * the day's contacts, and a tap on it opens the contact list. On every run it calls
 * ContactUtil.scheduleReminder, so turning the setting off silences the notification without
 * ending the chain of runs. The setting is read again on each run, so a change applies from the
 * next run on.
 */
package de.solnenor.contactdiary2.workers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.AppPreferences;
import app.util.ContactUtil;

import de.solnenor.contactdiary2.R;
import de.solnenor.contactdiary2.activity.ContactListActivity;

/**
 * Daily reminder: posts a notification to enter the day's contacts while the reminder is on,
 * then schedules the next day's run.
 */
public class Reminder extends Worker {

    private static final String CHANNEL_ID = "reminder";

    public Reminder(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (new AppPreferences(context).isReminder()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26 on; on older versions the notification
            // is posted without one. Creating a channel again with the same id does not reset
            // settings the user has changed on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent openList = PendingIntent.getActivity(context, 0,
                    new Intent(context, ContactListActivity.class), PendingIntent.FLAG_IMMUTABLE);
            // The fixed notification id 1 makes each new reminder replace the previous one instead
            // of stacking, and setAutoCancel removes it once tapped.
            manager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.reminder_text))
                    .setContentIntent(openList)
                    .setAutoCancel(true)
                    .build());
        }
        ContactUtil.scheduleReminder(context);
        // Success is returned even when the setting is off, because the reschedule above has
        // already queued the next run.
        return Result.success();
    }
}
