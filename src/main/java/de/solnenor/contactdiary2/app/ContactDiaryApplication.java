package de.solnenor.contactdiary2.app;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.orm.SugarApp;

import app.util.ContactUtil;

/**
 * Anwendungsobjekt auf Basis von Sugar ORM; plant beim Start die Erinnerung ein.
 */
public class ContactDiaryApplication extends SugarApp implements Configuration.Provider {
    public boolean startupDone = false;
    public boolean verboseLogging = false;
    // true while the app lock has been released by a successful authentication
    public boolean unlocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, so the reminder is scheduled again whenever the app process
        // is created.
        ContactUtil.scheduleReminder(getApplicationContext());
    }

    /**
     * WorkManager initialises itself on demand with this configuration.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
