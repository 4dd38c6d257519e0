/*
 * Tests the reminder work. Unique work named "reminder" must already be enqueued when a test
 * begins, with an initial delay that reaches the next 20:00. Running the Reminder worker must post
 * one notification that opens the list screen and replace the queued work with one that has a new
 * id. With the reminder preference off, a run must post nothing. reminderWork reads the unique
 * work and insists on exactly one entry. runReminder builds WorkerParameters by hand and calls
 * doWork synchronously.
 */
package de.solnenor.contactdiary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import app.util.AppPreferences;
import de.solnenor.contactdiary2.activity.ContactListActivity;
import de.solnenor.contactdiary2.workers.Reminder;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private WorkInfo reminderWork() throws Exception {
        // get() blocks until WorkManager answers. The size check fails if the work was enqueued
        // twice or not at all.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder").get();
        assertEquals(1, work.size());
        return work.get(0);
    }

    private ListenableWorker.Result runReminder() {
        // The run gets a random id, empty input data, no tags, attempt count 0 and an executor
        // that runs tasks on the calling thread. The remaining arguments are null.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new Reminder(app, parameters).doWork();
    }

    @Test
    public void startEnqueuesReminderDelayedToTheSetTime() throws Exception {
        WorkInfo work = reminderWork();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        // The expected run time is today at 20:00:05, moved to tomorrow if that has passed. At
        // 21:30, for example, it becomes tomorrow 20:00:05, a delay of about 22.5 h.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 20);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 5);
        if (at.getTimeInMillis() < System.currentTimeMillis()) {
            at.add(Calendar.DATE, 1);
        }
        // The stored WorkSpec's initialDelay is read through supplyAsync, and the test waits for
        // the result.
        long delay = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(work.getId().toString()).initialDelay).get();
        // The stored delay must be within 10 s of the computed one, which also absorbs the 5 s
        // offset. The delay in ms is the failure message.
        assertTrue(delay + " ms", Math.abs(at.getTimeInMillis() - System.currentTimeMillis() - delay) < 10_000);
    }

    @Test
    public void runningPostsNotificationWhileOnAndSchedulesNextDay() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UUID first = reminderWork().getId();

        assertEquals(ListenableWorker.Result.success(), runReminder());
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Contact Diary", shadowOf(posted.get(0)).getContentTitle());
        assertEquals(ContactListActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // After a run the worker has enqueued new work under the same unique name, so the id
        // differs from the one read before.
        assertNotEquals(first, reminderWork().getId());

        // Cancelling first means the count below reflects only the run with the reminder turned
        // off.
        notifications.cancelAll();
        new AppPreferences(app).setReminder(false);
        runReminder();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
