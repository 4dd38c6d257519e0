/*
 * Tests the settings screen as reached from the list screen's menu. Every switch, the deadline
 * spinner and the reminder time must be stored on save and shown again on reopen. Theme, keep-on
 * and extended mode must change screens created afterwards, and the biometric switch must depend
 * on keyguard security. Export and import must copy the database file to and from the backup file.
 * open rebuilds both screen and settings on each call, and flip and checked act on whichever
 * screen is current. No setup runs before these tests, so the keyguard is not secure unless a test
 * sets it.
 */
package de.solnenor.contactdiary2;

import static de.solnenor.contactdiary2.TestSupport.answer;
import static de.solnenor.contactdiary2.TestSupport.entry;
import static de.solnenor.contactdiary2.TestSupport.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.util.AppPreferences;
import app.util.BackupUtil;
import de.solnenor.contactdiary2.activity.AddContactActivity;
import de.solnenor.contactdiary2.activity.ContactListActivity;
import de.solnenor.contactdiary2.activity.SettingsActivity;
import de.solnenor.contactdiary2.model.ContactItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity screen;
    private AppPreferences settings;

    /** opens the settings from the list screen's menu */
    private void open() {
        ContactListActivity list = Robolectric.setupActivity(ContactListActivity.class);
        select(shadowOf(list).getOptionsMenu(), R.id.menuSettings);
        // The intent the list screen started for result is reused, so the settings screen is
        // created with exactly what the list screen sent.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings = new AppPreferences(screen);
    }

    private void flip(int id) {
        CompoundButton control = screen.findViewById(id);
        control.setChecked(!control.isChecked());
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    @Test
    public void eachControlIsStoredAndReadBack() {
        open();
        // Each switch is flipped once. The asserts after saving expect the first three off and the
        // last three on, so each must end opposite to the state it opened with.
        for (int id : new int[]{R.id.extended_mode, R.id.open_after_copy, R.id.show14days,
                R.id.deleteAfterDeadline, R.id.keepon, R.id.biometric_security}) {
            flip(id);
        }
        // Turning the reminder off hides its wrapper. Turning it back on leaves the reminder on
        // and the deadline spinner visible.
        flip(R.id.reminder);
        assertEquals(View.GONE, screen.findViewById(R.id.reminder_wrapper).getVisibility());
        flip(R.id.reminder);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deadline).getVisibility());
        ((Spinner) screen.findViewById(R.id.deadline)).setSelection(1);
        // The time field opens a TimePickerDialog. Setting 7:05 and pressing the positive button
        // must show the zero-padded "07:05" in the label.
        screen.findViewById(R.id.time_picker_reminder).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(7, 5);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reminder at 07:05", ((TextView) screen.findViewById(R.id.reminder_time)).getText().toString());
        // Saving writes the controls to AppPreferences and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.menuSave);

        assertTrue(screen.isFinishing());
        assertFalse(settings.isExtendedMode() || settings.isOpenAfterCopy() || settings.isOnly14Days());
        assertTrue(settings.isDeleteAfterDeadline() && settings.isKeepOn() && settings.isBiometricSecurity());
        assertTrue(settings.isReminder());
        // Spinner position 1 is stored as 21 days.
        assertEquals(21, settings.getDeleteDays());
        assertEquals("07:05", settings.getReminderTime());

        // The screen is reopened directly with the "launchedByIntent" extra, the same extra
        // LockTest uses to keep a screen open on resume. This shows whether the stored values come
        // back.
        screen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(screen, SettingsActivity.class).putExtra("launchedByIntent", true)).setup().get();
        assertFalse(checked(R.id.extended_mode) || checked(R.id.open_after_copy) || checked(R.id.show14days));
        assertTrue(checked(R.id.deleteAfterDeadline) && checked(R.id.keepon) && checked(R.id.reminder));
        // The stored 21 days maps back to spinner position 1.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.deadline)).getSelectedItemPosition());
    }

    @Test
    public void themeKeepOnAndExtendedModeTakeEffect() {
        open();
        ((Spinner) screen.findViewById(R.id.theme)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, settings.getTheme());
        // No save is clicked. The asserts below expect these two flips to be stored as they
        // happen, turning keep-on on and extended mode off.
        flip(R.id.keepon);
        flip(R.id.extended_mode);

        ContactListActivity list = Robolectric.setupActivity(ContactListActivity.class);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                list.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertNotEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AddContactActivity form = Robolectric.buildActivity(AddContactActivity.class,
                new Intent(list, AddContactActivity.class).putExtra("launchedByIntent", true)).setup().get();
        // Extended mode is off after the flip, so the form hides its extended section.
        assertEquals(View.GONE, form.findViewById(R.id.extended).getVisibility());
        ((EditText) form.findViewById(R.id.date_end)).setText("");
        settings.setDontShowAgain(true);
        shadowOf(form).clickMenuItem(R.id.menuSave);
        // Saving the form with an empty end date, with setDontShowAgain set beforehand, must store
        // exactly one entry.
        assertEquals(1, ContactItem.count(ContactItem.class));

        // These preferences are written directly. A fresh list screen must then use day mode for
        // theme 2 and drop the keep-screen-on flag.
        settings.setTheme(2);
        settings.setKeepOn(false);
        list = Robolectric.setupActivity(ContactListActivity.class);
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                list.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void biometricSwitchShownOnlyOnSecureDevice() {
        open();
        // The keyguard starts not secure here, so the switch is hidden. Visibility is decided when
        // the screen is created, so it takes a second open to see the change.
        assertEquals(View.GONE, screen.findViewById(R.id.biometric_security).getVisibility());
        shadowOf((KeyguardManager) screen.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.biometric_security).getVisibility());
    }

    @Test
    public void backupCopiesDatabaseAndShowsImport() throws Exception {
        entry(0, "Berlin", "");
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Import stays hidden until a backup exists.
        assertFalse(menu.findItem(R.id.menuImport).isVisible());

        // Export asks for confirmation. After the positive answer, the backup in Download must be
        // a byte copy of the database file, and import becomes visible.
        select(menu, R.id.menuExport);
        answer(DialogInterface.BUTTON_POSITIVE);
        File backup = new File(BackupUtil.getBackupFile().getPath());
        assertTrue(backup.getPath().endsWith("/Download/contactdiary2.backup"));
        assertArrayEquals(Files.readAllBytes(BackupUtil.getDatabaseFile(screen).toPath()), Files.readAllBytes(backup.toPath()));
        assertTrue(menu.findItem(R.id.menuImport).isVisible());
    }

    @Test
    public void restoreCopiesChosenBackupOverDatabase() throws Exception {
        entry(0, "Berlin", "");
        open();
        // The backup is taken directly. A second entry then changes the database, so the equality
        // checked at the end can only come from the restore.
        assertTrue(BackupUtil.backup(screen));
        byte[] backup = Files.readAllBytes(BackupUtil.getBackupFile().toPath());
        entry(0, "Hamburg", "");
        File database = BackupUtil.getDatabaseFile(screen);
        assertFalse(Arrays.equals(backup, Files.readAllBytes(database.toPath())));

        select(shadowOf(screen).getOptionsMenu(), R.id.menuImport);
        // Import opens an ACTION_OPEN_DOCUMENT picker. Feeding back the backup file's URI must
        // copy that file over the database.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(BackupUtil.getBackupFile())));
        assertArrayEquals(backup, Files.readAllBytes(database.toPath()));
    }
}
