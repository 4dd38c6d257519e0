package de.solnenor.contactdiary2.app;

import com.orm.SugarApp;

import app.util.ContactUtil;

/**
 * Anwendungsobjekt auf Basis von Sugar ORM; plant beim Start die Erinnerung ein.
 */
public class ContactDiaryApplication extends SugarApp {
    public boolean startupDone = false;
    public boolean verboseLogging = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, so the reminder is scheduled again whenever the app process
        // is created.
        ContactUtil.scheduleReminder(getApplicationContext());
    }


}
