/*
 * Drives the entry form under Robolectric through its own views, options menu and dialogs, then
 * checks what ends up in the database. The tests cover saving a new entry, validation of the start
 * date, the question asked when no person was added and its skip box, adding a person picked from
 * the phone's contacts, and editing a stored entry. Each test opens the form either through the
 * list screen's add button or with an intent carrying an entry id. It then saves through the menu
 * and reads the rows back through the model classes.
 */
package de.solnenor.contactdiary2;

import static de.solnenor.contactdiary2.TestSupport.answer;
import static de.solnenor.contactdiary2.TestSupport.entry;
import static de.solnenor.contactdiary2.TestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.util.AppPreferences;
import de.solnenor.contactdiary2.activity.AddContactActivity;
import de.solnenor.contactdiary2.activity.ContactListActivity;
import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    private AddContactActivity form;

    /** opens the form from the list screen's add button */
    private void openNewForm() {
        // Starting the list screen and reusing the intent it fires means the form receives exactly
        // the extras the add button sets, not a hand-built intent.
        ContactListActivity list = Robolectric.setupActivity(ContactListActivity.class);
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        form = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
    }

    private void openForm(ContactItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)
                .putExtra("id", item.getId()).putExtra("launchedByIntent", true);
        form = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    /** types into a field that has the focus, as a user does */
    private void type(int id, String text) {
        field(id).requestFocus();
        field(id).setText(text);
    }

    private void addPerson(String name) {
        type(R.id.person_name, name);
        form.findViewById(R.id.add_name).performClick();
    }

    private String personRow(int row) {
        RecyclerView persons = form.findViewById(R.id.recycler_view);
        // A RecyclerView creates no child rows until it is measured and laid out, so getChildAt
        // would return null without these two calls; a 1000 by 1000 box holds the few rows used
        // here.
        persons.measure(0, 0);
        persons.layout(0, 0, 1000, 1000);
        return ((TextView) persons.getChildAt(row)).getText().toString();
    }

    private void save() {
        shadowOf(form).clickMenuItem(R.id.menuSave);
        // Runs the tasks queued on the main looper, so anything the save posts has run before the
        // test checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newEntrySavesWhatWasEntered() {
        // An older entry with a location is stored first, so the new form's location suggestions
        // can be checked to contain it.
        entry(0, "Hamburg", "");
        openNewForm();
        // A new form is prefilled with a ten-character start date, the length of a date like
        // 01.02.2026.
        assertEquals(10, field(R.id.date_start).length());
        assertEquals("Hamburg", ((AutoCompleteTextView) field(R.id.location)).getAdapter().getItem(0));

        type(R.id.date_start, "01022026");
        type(R.id.time_start, "0930");
        type(R.id.date_end, "01022026");
        type(R.id.time_end, "1015");
        // The form reformats typed digits: 01022026 becomes 01.02.2026 and 0930 becomes 09:30.
        assertEquals("01.02.2026", field(R.id.date_start).getText().toString());
        assertEquals("09:30", field(R.id.time_start).getText().toString());
        type(R.id.location, "Berlin");
        addPerson("Anna");
        // Adding the same name a second time shows the name_exists toast and adds no row, so the
        // next distinct name lands in row 1.
        addPerson("Anna");
        assertEquals(form.getString(R.string.name_exists), ShadowToast.getTextOfLatestToast());
        addPerson("Ben");
        assertEquals("Ben", personRow(1));
        form.findViewById(R.id.category3).performClick();
        type(R.id.comment, "lunch");
        ((CompoundButton) form.findViewById(R.id.mask)).setChecked(true);
        ((CompoundButton) form.findViewById(R.id.vaccinated)).setChecked(true);
        save();

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Sorting by descending id picks the entry just saved rather than the one stored before
        // the form opened.
        ContactItem saved = ContactItem.listAll(ContactItem.class, "id DESC").get(0);
        assertEquals("01.02.2026 09:30", saved.getDateTimeString());
        assertEquals("01.02.2026 10:15", saved.getDateTimeEndString());
        assertEquals("Berlin", saved.getAddress());
        assertEquals("lunch", saved.getComment());
        assertEquals(3, saved.getCategory());
        assertTrue(saved.getMask() && saved.getVaccinated());
        // Check boxes left untouched are saved as false.
        assertFalse(saved.getIndoor() || saved.getDistance());
        assertEquals("Anna, Ben", ContactPerson.getPersonNamesByContactItem(saved));
        // Only two person rows exist, because the duplicate name was refused and the earlier entry
        // has no persons.
        assertEquals(2, PersonItem.count(PersonItem.class));
    }

    @Test
    public void tooShortOrNonDigitDateShowsErrorAndSavesNothing() {
        openNewForm();
        // A person is added first so the no-persons question does not come before the date check.
        addPerson("Anna");
        // Four digits are too short for a date; the second case puts a letter inside a full-length
        // date. Both leave the invalid_date error on the field, keep the form open and store
        // nothing.
        type(R.id.date_start, "0102");
        save();
        assertEquals(form.getString(R.string.invalid_date), field(R.id.date_start).getError().toString());
        assertFalse(form.isFinishing());
        assertEquals(0, ContactItem.count(ContactItem.class));

        type(R.id.date_start, "01.0a.2026");
        save();
        assertEquals(form.getString(R.string.invalid_date), field(R.id.date_start).getError().toString());
        assertEquals(0, ContactItem.count(ContactItem.class));
    }

    @Test
    public void withoutPersonsAsksFirstUntilToldNotTo() {
        openNewForm();
        save();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // Answering no stores nothing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, ContactItem.count(ContactItem.class));

        save();
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.skip)).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ContactItem.count(ContactItem.class));
        assertTrue(new AppPreferences(form).isDontShowAgain());

        openNewForm();
        // reset clears the remembered dialog, so a null result proves that no new question was
        // shown.
        ShadowAlertDialog.reset();
        save();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ContactItem.count(ContactItem.class));
    }

    @Test
    public void pickedContactIsAddedAndLocationAsksPermission() {
        // Registers the fake provider under the contacts authority, so the form's lookup of the
        // picked contact returns its single row.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        openNewForm();
        form.findViewById(R.id.get_location).performClick();
        // Only the permission request is checked for the location button; no location result is
        // delivered.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);

        form.findViewById(R.id.add_contact).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test grants the permission and then calls the result callback itself with code 200,
        // after which the form starts the contact picker.
        form.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Carla", personRow(0));
    }

    @Test
    public void editUpdatesSameRowAndReplacesPersons() {
        ContactItem item = entry(0, "Berlin", "lunch", "Anna", "Ben");
        openForm(item);
        assertEquals("Anna", personRow(0));

        RecyclerView persons = form.findViewById(R.id.recycler_view);
        // The long press stores the row position and opens the context menu, from which Delete is
        // chosen; afterwards the former second name moves up to row 0.
        persons.getChildAt(0).performLongClick();
        pick("Delete");
        assertEquals("Ben", personRow(0));
        persons.getChildAt(0).performLongClick();
        pick("Edit");
        ViewGroup input = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) input.getChildAt(0)).setText("Bert ");
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.comment, "dinner");
        save();

        List<ContactItem> items = ContactItem.listAll(ContactItem.class);
        assertEquals(1, items.size());
        // The entry keeps its id, so saving updated the stored row instead of adding one.
        assertEquals(item.getId(), items.get(0).getId());
        assertEquals("dinner", items.get(0).getComment());
        assertEquals("Bert", ContactPerson.getPersonNamesByContactItem(items.get(0)));
        // Editing replaced the entry's persons: only one person and one link remain, and the
        // deleted name left nothing behind.
        assertEquals(1, PersonItem.count(PersonItem.class));
        assertEquals(1, ContactPerson.count(ContactPerson.class));
    }

    /** the phone's contacts, holding one contact */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row with one cell, whatever URI or selection is asked for; the
         * projection must therefore name exactly one column, or addRow throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Carla"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
