/*
 * Each UI helper idles the main looper after acting, so dialogs and screen updates posted as a
 * result exist before the caller asserts. entry saves the ContactItem first, then for each name a
 * new PersonItem and a ContactPerson link to the item.
 */
package de.solnenor.contactdiary2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.ListAdapter;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;

/**
 * Saves entries the way the entry form does, and answers dialogs and menus as a user would.
 */
public final class TestSupport {
    /**
     * One day is 86,400,000 ms.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    /** an entry that ended endAgo ms ago, one hour long, with a person and a link for each name */
    public static ContactItem entry(long endAgo, String address, String comment, String... persons) {
        ContactItem item = new ContactItem();
        // The entry starts one hour (3,600,000 ms) before it ends. With endAgo = DAY it ended 24 h
        // ago and started 25 h ago. The two clock reads can differ by a few ms.
        item.setDate(System.currentTimeMillis() - endAgo - 3_600_000);
        item.setDateEnd(System.currentTimeMillis() - endAgo);
        item.setAddress(address);
        item.setComment(comment);
        item.save();
        // A repeated name creates a second PersonItem rather than reusing the first.
        for (String name : persons) {
            PersonItem person = new PersonItem();
            person.setName(name);
            person.save();
            ContactPerson link = new ContactPerson();
            link.setContact(item);
            link.setPerson(person);
            link.save();
        }
        return item;
    }

    /** picks the item with the given title in the context menu that is open */
    public static void pick(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles must match the item's toString exactly. If nothing matches, the
            // AssertionError names the title.
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** clicks a button of the dialog that is open */
    public static void answer(int button) {
        // Always acts on the most recently shown dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** selects an item of an options menu */
    public static void select(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }
}
