/*
 * Static helpers for the diary data: pruning old entries, time arithmetic, two-digit formatting
 * and scheduling the reminder through WorkManager. scheduleReminder reads the reminder time from
 * AppPreferences and queues one delayed Reminder worker under the unique name "reminder". The
 * request is one-time, so the method must be called again each time another reminder should be
 * planned.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.orm.SugarRecord;

import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;
import de.solnenor.contactdiary2.workers.Reminder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

@SuppressWarnings({"StringConcatenationInLoop", "ComparatorMethodParameterNotUsed"})
public class ContactUtil {

    /**
     * Deletes outdated contact persons and contact items
     */
    @SuppressWarnings("unused")
    public static void deleteOlderThan(int days) {
        Log.e(AppConstants.appName, "Delete older than " + days + " days");
        // For each contact item older than the given number of days, its ContactPerson link rows
        // are removed along with the PersonItem each link points to. The item itself is deleted
        // last.
        List<ContactItem> items = ContactItem.getListOlderThan(days);
        for (ContactItem item : items) {
            List<ContactPerson> cPersons = ContactPerson.getListByContactItem(item);
            for (ContactPerson cPerson: cPersons) {
                PersonItem person = SugarRecord.findById(PersonItem.class, cPerson.getPersonId());
                // The linked person may already be gone; the link row is deleted either way.
                if (person != null)
                    SugarRecord.delete(person);
                SugarRecord.delete(cPerson);
            }
            item.delete();
        }
    }

    /**
     * Converts the elapsed time from old to new
     *
     * @param old     old date
     * @param now     new date
     * @param outUnit target time unit
     * @return Time converted from duration since old to new
     */
    public static long elapsed(Date old, Date now, TimeUnit outUnit) {
        // TimeUnit.convert truncates, so 36 hours in DAYS gives 1. The result is negative when old
        // is after now.
        return outUnit.convert(now.getTime() - old.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * This method schedules notifications (reminders)
     */
    @SuppressWarnings("JavaUtilDate")
    public static void scheduleReminder(Context applicationContext) {
        Calendar nowCal = Calendar.getInstance();
        Calendar toDo = Calendar.getInstance();
        AppPreferences prefs = new AppPreferences(applicationContext);

        String hhmm = prefs.getReminderTime();
        // Expects "HH:mm": characters 0-1 are the hour and 3-4 the minutes, so "07:30" gives 7 and
        // 30. Shorter values fall back to 20:00.
        if (hhmm.length() < 5)
            hhmm = "20:00";
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int minutes = Integer.parseInt(hhmm.substring(3, 5));

        toDo.set(Calendar.HOUR_OF_DAY, hour);
        toDo.set(Calendar.MINUTE, minutes);
        // The reminder fires 5 seconds past the chosen minute.
        toDo.set(Calendar.SECOND, 5);
        // Example: at 21:00 with a 20:00 setting, today's 20:00:05 has already passed, so a day is
        // added and the delay comes to about 23 hours.
        if (toDo.before(nowCal))
            toDo.add(Calendar.HOUR_OF_DAY, 24);

        long difference = toDo.getTimeInMillis() - nowCal.getTimeInMillis();

        Log.e(AppConstants.appName, (new Date(toDo.getTimeInMillis())).toGMTString());

        OneTimeWorkRequest checkRequest =
                new OneTimeWorkRequest.Builder(Reminder.class)
                        .setInitialDelay(difference, TimeUnit.MILLISECONDS)
                        .build();
        // All work this app queued with WorkManager is cancelled, then the named reminder. REPLACE
        // keeps at most one pending "reminder" request.
        WorkManager.getInstance(applicationContext).cancelAllWork();
        WorkManager.getInstance(applicationContext).cancelUniqueWork("reminder");
        WorkManager.getInstance(applicationContext).enqueueUniqueWork("reminder", ExistingWorkPolicy.REPLACE, checkRequest);
    }

    /**
     * This method returns a String with 2 digits, e.g. 09, 12 or 23
     */
    public static String twoDigits(int digits) {
        // Values below 10 get a leading zero: 9 gives "09", while 12 stays "12".
        return digits < 10 ? "0" + digits : String.valueOf(digits);
    }
}
