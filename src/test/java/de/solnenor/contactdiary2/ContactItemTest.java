/*
 * Checks the model rules behind the export rows, the recent-list filter and the location
 * suggestions. Entries are stored with TestSupport.entry, whose first argument moves the entry
 * that far back from now, in units of DAY.
 */
package de.solnenor.contactdiary2;

import static de.solnenor.contactdiary2.TestSupport.DAY;
import static de.solnenor.contactdiary2.TestSupport.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.solnenor.contactdiary2.model.ContactItem;

/** Rules of the model that the list, the search and the exports rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactItemTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void exportRowLeavesMissingEndBlankAndKeepsTextInOneCell() {
        ContactItem item = entry(0, " Berlin ", "a;b\nc", "Anna", "Ben");
        item.setDateEnd(0);
        item.setCategory(5);
        item.setIndoor(true);
        item.save();

        // Row 0 is the header, so row 1 is the only entry. Its columns 2 to 11 hold the end date
        // and time, the location, the comment, four flags, the category name and the persons. With
        // an end of 0 both end cells are empty, and the location keeps its surrounding spaces.
        String[] row = ContactItem.getLogLines(context).get(1);
        assertArrayEquals(new String[]{"", "", " Berlin ", "a b c", "No", "Yes", "No", "No", "Blue", "Anna, Ben"},
                Arrays.copyOfRange(row, 2, 12));
        // The comment's semicolon and line break became spaces above, which keeps the entry on one
        // CSV line with the same cell count as the header.
        String[] csv = ContactItem.getLogLines(context, ";").trim().split("\n");
        assertEquals(csv[0].split(";", -1).length, csv[1].split(";", -1).length);
    }

    @Test
    public void recentListDropsOldEntriesByEndOrElseStartAndLocationsAreUnique() {
        entry(DAY, "Berlin", "");
        entry(15 * DAY, " Berlin", "");
        ContactItem endless = entry(15 * DAY, "Hamburg", "");
        endless.setDateEnd(0);
        endless.save();

        // Only the entry that ended one day ago is recent. The 15-day entry is too old by its end,
        // and the entry without an end is judged by its start, also 15 days back.
        assertEquals(1, ContactItem.getList(true).size());
        assertEquals(3, ContactItem.getList(false).size());
        // Locations are trimmed and deduplicated, so " Berlin" merges with "Berlin".
        assertArrayEquals(new String[]{"Berlin", "Hamburg"}, ContactItem.getLocations());
    }
}
