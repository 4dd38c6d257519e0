/*
 * Drives the list screen under Robolectric. The tests cover the empty state and subtitle, deleting
 * after confirmation, using an entry as a template, search, the 14-day filter, CSV and Excel
 * export with sharing, the about screen, the menu's outside links, and the removal of entries past
 * the set deadline. Each test stores its entries before calling start, because the screen reads
 * the database when it is created. start also keeps the list view and the options menu for the
 * menu helpers.
 */
package de.solnenor.contactdiary2;

import static de.solnenor.contactdiary2.TestSupport.DAY;
import static de.solnenor.contactdiary2.TestSupport.answer;
import static de.solnenor.contactdiary2.TestSupport.entry;
import static de.solnenor.contactdiary2.TestSupport.pick;
import static de.solnenor.contactdiary2.TestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.util.AppPreferences;
import de.solnenor.contactdiary2.activity.AboutActivity;
import de.solnenor.contactdiary2.activity.AddContactActivity;
import de.solnenor.contactdiary2.activity.ContactListActivity;
import de.solnenor.contactdiary2.app.ContactDiaryApplication;
import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ContactListActivity activity;
    private ListView list;
    private Menu menu;

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically, and each test has another files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection has to open it; once cleared, the next FileProvider
        // lookup reads its paths again for this test's folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void start() {
        activity = Robolectric.setupActivity(ContactListActivity.class);
        list = activity.findViewById(android.R.id.list);
        menu = shadowOf(activity).getOptionsMenu();
    }

    private String location(int row) {
        // Reads the entry from the adapter rather than from a row view, so it works for rows that
        // are not laid out.
        return ((ContactItem) list.getAdapter().getItem(row)).getAddress();
    }

    @Test
    public void emptyListShowsEmptyView() {
        start();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals("0 entries, 0 persons", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void deleteRemovesEntryLinksAndPersonsOnlyAfterYes() {
        entry(DAY, "Berlin", "", "Anna");
        entry(0, "Hamburg", "", "Ben");
        start();

        // Row 0 is the newest entry, the one at Hamburg, so deleting it must leave the older entry
        // together with its person.
        list.showContextMenuForChild(list.getChildAt(0));
        pick("Delete");
        // Answering no keeps both entries.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ContactItem.count(ContactItem.class));

        list.showContextMenuForChild(list.getChildAt(0));
        pick("Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ContactItem.count(ContactItem.class));
        assertEquals("Berlin", ContactItem.first(ContactItem.class).getAddress());
        assertEquals("Anna", PersonItem.first(PersonItem.class).getName());
        // The deleted entry took its person and its link with it; the other entry's single person
        // and link remain.
        assertEquals(1, ContactPerson.count(ContactPerson.class));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void templateSavesNewEntryWithDetailsAndPersonsDatedNow() {
        ContactItem template = entry(3 * DAY, "Berlin", "lunch", "Anna", "Ben");
        template.setCategory(2);
        template.save();
        start();

        list.showContextMenuForChild(list.getChildAt(0));
        pick("Use as template");
        // The template intent opens a form filled from the old entry, and saving it at once must
        // create a second entry.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddContactActivity form = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        shadowOf(form).clickMenuItem(R.id.menuSave);

        assertTrue(form.isFinishing());
        List<ContactItem> items = ContactItem.listAll(ContactItem.class, "dateend DESC");
        assertEquals(2, items.size());
        ContactItem copy = items.get(0);
        assertTrue(copy.getId() > template.getId());
        assertEquals("Berlin", copy.getAddress());
        assertEquals("lunch", copy.getComment());
        assertEquals(2, copy.getCategory());
        // The copy is dated now, within two minutes of the check, and not three days back like the
        // template.
        assertTrue(System.currentTimeMillis() - copy.getDate() < 2 * 60_000);
        assertEquals("Anna, Ben", ContactPerson.getPersonNamesByContactItem(copy));
        // Persons are copied as new rows, so the two entries together own four person rows.
        assertEquals(4, PersonItem.count(PersonItem.class));
    }

    @Test
    public void searchMatchesNameLocationAndCommentInAnyCase() {
        entry(2 * DAY, "Berlin", "lunch", "Anna");
        entry(DAY, "Hamburg", "Birthday Party", "Ben");
        entry(0, "Köln", "walk", "Carla");
        start();

        SearchView search = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        search.setIconified(false);
        // Search ignores case and matches person names, locations and comments; the empty query at
        // the end brings back all three entries.
        search.setQuery("ANNA", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Berlin", location(0));
        search.setQuery("hamBURG", false);
        assertEquals("Hamburg", location(0));
        search.setQuery("party", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hamburg", location(0));
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void only14DaysHidesAndShowsOlderEntries() {
        entry(20 * DAY, "Berlin", "");
        entry(DAY, "Hamburg", "");
        ContactItem noEnd = entry(0, "Köln", "");
        noEnd.setDateEnd(0);
        noEnd.save();
        start();
        // By default the 20-day-old entry is hidden; the entry without an end starts today and
        // stays, so two rows show.
        assertEquals(2, list.getAdapter().getCount());

        // Selecting the item turns the stored setting off and shows all three entries, with the
        // one-day-old entry first, ahead of the entry without an end.
        select(menu, R.id.menuOnly14Days);
        assertFalse(new AppPreferences(app).isOnly14Days());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Hamburg", location(0));

        // Selecting it again turns the filter back on.
        select(menu, R.id.menuOnly14Days);
        assertEquals(2, list.getAdapter().getCount());
    }

    /** exports two entries through the given list menu item and returns the written file */
    private File export(int menuItem, String suffix) {
        entry(DAY, "Berlin", "lunch", "Anna");
        entry(0, "Hamburg", "meeting", "Ben");
        start();
        select(menu, menuItem);
        // The screen writes its export under a fixed base name plus the format's suffix in the
        // app's external files folder, and the test reads that file back.
        return new File(app.getExternalFilesDir(null), "Contact Diary" + suffix);
    }

    @Test
    public void exportCsvWritesTableAndSharesIt() throws Exception {
        List<String> lines = Files.readAllLines(export(R.id.menuExportCsv, ".csv").toPath());
        // One header line plus one line per entry makes three lines.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Start date;Start time;End date;"));
        // The empty cell between the flags and the persons is the category of an entry that has
        // none.
        assertTrue(String.join("\n", lines).contains(";Berlin;lunch;No;No;No;No;;Anna;"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is offered through the app's FileProvider, identified by its authority.
        assertEquals("com.example.contactdiary2.provider", shared.getAuthority());
    }

    @Test
    public void exportExcelWritesWorkbookAndSharesIt() throws Exception {
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(export(R.id.menuExportXls, ".xls")))) {
            Sheet sheet = workbook.getSheet("Contact Diary");
            // getLastRowNum is zero-based, so 2 means the header plus two entry rows; each row has
            // 12 cells.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("Start date", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals(12, sheet.getRow(1).getLastCellNum());
        }
        // The chooser is read from the application's shadow here, unlike the CSV test, which reads
        // it from the activity's shadow.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutShowsVersionAndNameAndLongPressSwitchesDebugOn() {
        start();
        select(menu, R.id.menuPrivacy);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        String text = ((TextView) about.findViewById(R.id.content)).getText().toString();
        assertTrue(text, text.contains("Version 1.0 (1)"));
        assertTrue(text.contains("Contact Diary"));
        about.findViewById(R.id.logo).performLongClick();
        // A long press on the logo confirms with an OK toast and switches on verbose logging in
        // the application object.
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertTrue(((ContactDiaryApplication) app).verboseLogging);
    }

    @Test
    public void menuLinksStartTheirIntents() {
        start();
        select(menu, R.id.menuFaq);
        assertEquals("help.example", shadowOf(activity).getNextStartedActivity().getData().getHost());
        select(menu, R.id.menuRate);
        // The rate link is built from the running package name.
        assertEquals("market://details?id=de.solnenor.contactdiary2", shadowOf(activity).getNextStartedActivity().getDataString());
        select(menu, R.id.menuMyApps);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        select(menu, R.id.menuFeedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Contact Diary", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        select(menu, R.id.menuDonate);
        // With no donate app installed, the donate item opens the store page of that app.
        assertEquals("market://details?id=com.example.donate", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName donateApp = new ComponentName("com.example.donate", "com.example.donate.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        // Once the package manager knows a launcher activity of that package, the same menu item
        // starts that app instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(donateApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(donateApp, launcher);
        select(menu, R.id.menuDonate);
        assertEquals("com.example.donate", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void resumeDeletesEntriesOlderThanTheDeadline() {
        AppPreferences settings = new AppPreferences(app);
        settings.setDeleteAfterDeadline(true);
        // With the deadline setting at 2, start keeps an entry 29 days old. It deletes an entry
        // 30.5 days old and an entry without an end that started 31 days back.
        settings.setDeleteDeadline(2);
        entry(29 * DAY, "kept", "", "Anna");
        entry(30 * DAY + DAY / 2, "old", "", "Ben");
        ContactItem noEnd = entry(31 * DAY, "no end", "", "Carla");
        noEnd.setDateEnd(0);
        noEnd.save();
        start();

        assertEquals(1, ContactItem.count(ContactItem.class));
        assertEquals("kept", ContactItem.first(ContactItem.class).getAddress());
        assertEquals("Anna", PersonItem.first(PersonItem.class).getName());
        // The deleted entries took their persons and links with them, leaving only those of the
        // kept entry.
        assertEquals(1, PersonItem.count(PersonItem.class));
        assertEquals(1, ContactPerson.count(ContactPerson.class));

        // With deletion turned off, even a 40-day-old entry survives the next start.
        settings.setDeleteAfterDeadline(false);
        entry(40 * DAY, "old but off", "");
        start();
        assertEquals(2, ContactItem.count(ContactItem.class));
    }
}
