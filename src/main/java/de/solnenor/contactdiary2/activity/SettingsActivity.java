/*
 * Shows the app's settings screen and writes changes into AppPreferences. Most switches and both
 * spinners store their value the moment they change, and the save menu item writes every control
 * again, schedules the reminder when it is enabled, and closes the screen. Backups are written
 * through BackupUtil after a confirmation dialog. Restoring uses BackupUtil.restore below Android
 * R, and from R on it uses a document picker whose result, under request code 2, is copied over
 * the database file. When biometric security is on, onResume closes the screen with
 * RESULT_CANCELED unless the launching intent carried a true launchedByIntent extra.
 */
package de.solnenor.contactdiary2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import base.BaseActivity;
import de.solnenor.contactdiary2.R;
import app.util.AppPreferences;
import app.util.BackupUtil;
import app.util.ContactUtil;

import java.util.Locale;

/**
 * Dieses Fenster zeigt die Einstellungen der App an und erlaubt es sie zu ändern.
 * <p/>
 * Die Einstellungen umfassen
 * <ul>
 * <li>Erweiterter Modus</li>
 * <li>Öffnen nach dem Kopieren</li>
 * <li>Erinnern an die Eintragung von Personen</li>
 * <li>nur Kontakte  der letzten 14 Tage anzeigen</li>
 * <li>Am Bildschirm festhalten</li>
 * <li>Backup der Daten</li>
 * <li>Wiedereinspielen der Daten</li>
 * </ul>
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Created in onCreate before any view is wired, so every handler below relies on onCreate
     * having run first.
     */
    private AppPreferences preferences;
    private LinearLayout reminderWrapper;
    private TextView reminderTimeText;

    private SwitchMaterial extendedModeSwitch;
    private SwitchMaterial openAfterCopySwitch;
    private SwitchMaterial reminderSwitch;
    private SwitchMaterial show14DaysSwitch;
    private SwitchMaterial deleteAfterDeadlineSwitch;
    /**
     * The selected position is stored as the deletion deadline, so the value is an index into the
     * three-entry array built in onCreate, and reordering those entries changes what stored values
     * mean.
     */
    private Spinner deadlineSpinner;
    private TextView headerDeadlineText;
    private SwitchMaterial keepOnSwitch;
    private Spinner themeSpinner;
    /**
     * Theme position read at creation, compared in the theme spinner callback so the activity is
     * recreated only when the user picks a different entry.
     */
    private int themeIndex;
    private SwitchMaterial biometricSwitch;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use below checks for null
     * first.
     */
    private MenuItem importMenuItem;
    // wenn die Settings mit einem Intent gestartet wurden, dann merken wir uns das, damit wir denn Prompt beim Wiedereintritt ins Programm nicht anzeigen
    private boolean launchedByIntent = false;


    /**
     * Öffnet die Dokumentenauswahl, um ein Backupfile einzuspielen
     *
     * @param filename - Startort der Auswahl
     */
    private void startDocumentPicker(Uri filename) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filename);
        // Request code 2 is the value onActivityResult matches to handle the chosen document; the
        // initial URI only sets where the picker starts.
        this.startActivityForResult(intent, 2);
    }

    /**
     * Writes every control to the preferences again, although the listeners have already stored
     * most values; this also covers both spinner positions and the biometric switch even when it
     * is hidden.
     */
    private void saveSettings() {
        preferences.setExtendedMode(this.extendedModeSwitch.isChecked());
        preferences.setOpenAfterCopy(this.openAfterCopySwitch.isChecked());
        preferences.setReminder(this.reminderSwitch.isChecked());
        preferences.setOnly14Days(this.show14DaysSwitch.isChecked());
        preferences.setDeleteAfterDeadline(this.deleteAfterDeadlineSwitch.isChecked());
        preferences.setDeleteDeadline(this.deadlineSpinner.getSelectedItemPosition());
        preferences.setKeepOn(this.keepOnSwitch.isChecked());
        preferences.setTheme(this.themeSpinner.getSelectedItemPosition());
        preferences.setBiometricSecurity((this.biometricSwitch.isChecked()));
        // The reminder is scheduled only when it is enabled; turning the switch off does not
        // schedule anything here.
        if (preferences.isReminder()) {
            ContactUtil.scheduleReminder(getApplicationContext());
        }
        // The activity returns with the RESULT_OK set in onCreate, unless onResume has already
        // replaced it with RESULT_CANCELED.
        this.finish();
    }

    /**
     * Zeige den Backup-Dialog, mit dem die User der Backup bestätigen kann.
     */
    private void showExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons go to the same handler, which tells them apart by the which argument.
        builder.setMessage(getText(R.string.menuExport) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), this::onExportConfirmed)
                .setNegativeButton(getText(android.R.string.no), this::onExportConfirmed)
                .show();
    }

    private void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.menuImport) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), this::onImportConfirmed)
                .setNegativeButton(getText(android.R.string.no), this::onImportConfirmed)
                .show();
    }

    /**
     * On a successful backup the import item is refreshed, because a backup may exist now, and the
     * toast shows the backup file's absolute path; a failed backup shows nothing.
     */
    private void onExportConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (BackupUtil.backup(this)) {
                if (importMenuItem != null) {
                    importMenuItem.setVisible(BackupUtil.hasBackup());
                }
                Toast.makeText(getApplicationContext(), getString(android.R.string.ok) + ": " + BackupUtil.getBackupFile().getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Used only below Android R; restores from BackupUtil's own backup location and shows a toast
     * only when restore reports success.
     */
    private void onImportConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (BackupUtil.restore(this)) {
                Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_LONG).show();
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Saves at once and shows or hides the reminder time area; scheduling happens only in
     * saveSettings.
     */
    private void onReminderToggled(CompoundButton compoundButton, boolean isChecked) {
        preferences.setReminder(isChecked);
        reminderWrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * showTimePicker later reads the hour from characters 0–1 and the minute from characters 3–4,
     * so the stored text must keep that five-character layout.
     */
    private void onReminderTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        preferences.setReminderTime(String.format(
                Locale.getDefault(), getString(R.string.time_placeholder),
                ContactUtil.twoDigits(hourOfDay), ContactUtil.twoDigits(minute)));
        reminderTimeText.setText(String.format(Locale.getDefault(), getString(R.string.reminder_time), preferences.getReminderTime()));
    }

    /**
     * Seeds the dialog with the stored reminder time; any exception, such as a non-numeric part,
     * ends the method without showing a dialog.
     */
    private void showTimePicker(View v) {
        try {
            String timeString = preferences.getReminderTime();
            // Stored text shorter than five characters falls back to "20:00", which parses to hour
            // 20 and minute 0.
            if (timeString.length() < 5) {
                timeString = "20:00";
            }

            // For "07:30", substring(0, 2) gives 7 and substring(3, 5) gives 30; the character at
            // index 2 is skipped as the separator.
            int hour = Integer.parseInt(timeString.substring(0, 2));
            int minute = Integer.parseInt(timeString.substring(3, 5));
            // The last argument selects the 24-hour view, matching the 0–23 hour parsed above.
            new TimePickerDialog(this, this::onReminderTimeSet, hour, minute, true).show();
        } catch (Exception e) {
        }
    }

    /**
     * The header and the spinner are shown or hidden together, based on the value just written to
     * the preferences.
     */
    private void onDeleteAfterDeadlineToggled(CompoundButton compoundButton, boolean isChecked) {
        preferences.setDeleteAfterDeadline(isChecked);
        headerDeadlineText.setVisibility(preferences.isDeleteAfterDeadline() ? View.VISIBLE : View.GONE);
        deadlineSpinner.setVisibility(preferences.isDeleteAfterDeadline() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // call super
        super.onActivityResult(requestCode, resultCode, data);

        // detect request code
        switch (requestCode) {
            // Request code 2 vom DocumentsProvider
            case 2:
                // Triggered by the document picker; the picked document is copied over the
                // database file, and the toast appears only if the copy succeeds, so a cancel or a
                // failed copy stays silent.
                if (resultCode == RESULT_OK && data != null
                        && BackupUtil.copyUriToFile(this, data.getData(), BackupUtil.getDatabaseFile(this))) {
                    Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_LONG).show();
                }
                break;
            // kein anderes
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // This is the default result; onResume replaces it with RESULT_CANCELED when it closes the
        // screen for biometric security.
        setResult(Activity.RESULT_OK);

        // action bar settings
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            // The up indicator is replaced by the launcher icon.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        }

        // get preferences
        preferences = new AppPreferences(getApplicationContext());

        // set layout
        setContentView(R.layout.activity_settings);

        this.extendedModeSwitch = findViewById(R.id.extended_mode);
        // The switches are set from the preferences before their listeners are attached, so
        // filling in the stored state does not trigger a write back.
        this.extendedModeSwitch.setChecked(preferences.isExtendedMode());
        this.extendedModeSwitch.setOnCheckedChangeListener(this::onExtendedModeToggled);

        this.openAfterCopySwitch = findViewById(R.id.open_after_copy);
        this.openAfterCopySwitch.setChecked(preferences.isOpenAfterCopy());
        this.openAfterCopySwitch.setOnCheckedChangeListener(this::onOpenAfterCopyToggled);

        this.reminderSwitch = findViewById(R.id.reminder);
        this.reminderSwitch.setChecked(preferences.isReminder());
        this.reminderSwitch.setOnCheckedChangeListener(this::onReminderToggled);
        this.reminderWrapper = findViewById(R.id.reminder_wrapper);
        // The time area starts out matching the stored reminder state, and onReminderToggled keeps
        // it in step afterwards.
        this.reminderWrapper.setVisibility(preferences.isReminder() ? View.VISIBLE : View.GONE);
        this.reminderTimeText = findViewById(R.id.reminder_time);
        this.reminderTimeText.setText(String.format(Locale.getDefault(), getString(R.string.reminder_time), preferences.getReminderTime()));
        ImageButton reminderTimePickerButton = findViewById(R.id.time_picker_reminder);
        reminderTimePickerButton.setOnClickListener(this::showTimePicker);

        this.show14DaysSwitch = findViewById(R.id.show14days);
        this.show14DaysSwitch.setChecked(preferences.isOnly14Days());
        this.show14DaysSwitch.setOnCheckedChangeListener(this::onShow14DaysToggled);

        this.deleteAfterDeadlineSwitch = findViewById(R.id.deleteAfterDeadline);
        this.deleteAfterDeadlineSwitch.setChecked(preferences.isDeleteAfterDeadline());
        this.deleteAfterDeadlineSwitch.setOnCheckedChangeListener(this::onDeleteAfterDeadlineToggled);
        this.headerDeadlineText = findViewById(R.id.header_deadline);
        this.deadlineSpinner = findViewById(R.id.deadline);
        headerDeadlineText.setVisibility(preferences.isDeleteAfterDeadline() ? View.VISIBLE : View.GONE);
        deadlineSpinner.setVisibility(preferences.isDeleteAfterDeadline() ? View.VISIBLE : View.GONE);
        int deadlineSelection = preferences.getDeleteDeadline();
        String[] entries = {
            getString(R.string.deadline_14),
            getString(R.string.deadline_21),
            getString(R.string.deadline_30)
        };
        ArrayAdapter<String> deadlineAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, entries);
        this.deadlineSpinner.setAdapter(deadlineAdapter);
        // setSelection comes after setAdapter because a spinner without an adapter has no
        // positions to select.
        this.deadlineSpinner.setSelection(deadlineSelection);
        // The listener stores each new position at once, without waiting for the save item.
        this.deadlineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView,
                                       int position, long id) {
                // deadline in den preferences speichern
                preferences.setDeleteDeadline(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.keepOnSwitch = findViewById(R.id.keepon);
        this.keepOnSwitch.setChecked(preferences.isKeepOn());
        this.keepOnSwitch.setOnCheckedChangeListener(this::onKeepOnToggled);

        // Theme
        this.themeSpinner = findViewById(R.id.theme);
        this.themeIndex = preferences.getTheme();
        String[] themes = {
            getString(R.string.theme_auto),
            getString(R.string.theme_dark),
            getString(R.string.theme_light)
        };
        ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, themes);
        this.themeSpinner.setAdapter(themeAdapter);
        this.themeSpinner.setSelection(themeIndex);
        this.themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView,
                                       int position, long id) {
                // Theme in den preferences dauerhaft speichern
                preferences.setTheme(position);
                // The spinner also reports the selection set in onCreate. That position equals
                // themeIndex, so it does not recreate; after recreate, onCreate reloads themeIndex
                // from the new preference, which prevents a loop.
                if (position != themeIndex) {
                    SettingsActivity.this.recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.biometricSwitch = findViewById(R.id.biometric_security);
        this.biometricSwitch.setChecked(preferences.isBiometricSecurity());
        BiometricManager biometricManager = BiometricManager.from(this);
        // The switch appears only if weak biometrics can authenticate and isAuthenticationAvailable()
        // returns true. The stored value is still loaded into it when hidden.
        biometricSwitch.setVisibility(biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
                && this.isAuthenticationAvailable() ? View.VISIBLE : View.GONE);
        this.biometricSwitch.setOnCheckedChangeListener(this::onBiometricToggled);

        // Remember if we have been launched by an intent to prevent biometric prompting
        Intent intent = getIntent();
        // Only an extra that is present and true exempts the first onResume from the biometric
        // close.
        if (intent.hasExtra("launchedByIntent") && intent.getBooleanExtra("launchedByIntent", false) == true) {
            launchedByIntent = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        // The import item is shown only while BackupUtil reports an existing backup.
        importMenuItem = menu.findItem(R.id.menuImport);
        if (importMenuItem != null) {
            // show importMenuItem only if file exist
            importMenuItem.setVisible(BackupUtil.hasBackup());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;

            case R.id.menuExport:
                // save backup
                showExportDialog();
                break;

            case R.id.menuImport:
                // Below Android R, import goes through the confirmation dialog and
                // BackupUtil.restore. From R on, it opens the document picker, and the result
                // arrives in onActivityResult with request code 2.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // import backup via internal path
                    showImportDialog();
                } else {
                    // import backup via document tree
                    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download");
                    startDocumentPicker(uri);
                }
                break;
            case R.id.menuSave:
                saveSettings();
                break;
            default:
                break;
        }

        // Returns true for every item, including unmatched ones, so none of them is passed to the
        // superclass.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and the return from the
        // document picker. With biometric security on and no intent exemption, the screen closes
        // with RESULT_CANCELED.
        if (!launchedByIntent && preferences.isBiometricSecurity()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // The exemption is cleared after the first resume, so only that resume is skipped.
        launchedByIntent = false;
        // The backup file may have appeared while the activity was in the background, so the
        // import item's visibility is checked again.
        if (importMenuItem != null) {
            importMenuItem.setVisible(BackupUtil.hasBackup());
        }
    }

    /**
     * Like the other switch handlers, this one writes at once, so the value is kept even if the
     * screen is left without the save item.
     */
    private void onKeepOnToggled(CompoundButton buttonView, boolean isChecked) {
        preferences.setKeepOn(isChecked);
    }

    private void onBiometricToggled(CompoundButton buttonView, boolean isChecked) {
        preferences.setBiometricSecurity(isChecked);
    }

    private void onExtendedModeToggled(CompoundButton compoundButton, boolean checked) {
        preferences.setExtendedMode(checked);
    }

    private void onOpenAfterCopyToggled(CompoundButton compoundButton, boolean checked) {
        preferences.setOpenAfterCopy(checked);
    }

    private void onShow14DaysToggled(CompoundButton compoundButton, boolean checked) {
        preferences.setOnly14Days(checked);
    }
}
