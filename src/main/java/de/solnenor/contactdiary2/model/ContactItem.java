/*
 * Stores one diary entry (a time span, a place, a comment, four yes/no flags and a category) as a
 * Sugar ORM record, which can also be passed between Android components as a Parcelable. Static
 * queries load entries newest end time first, filter them by age or by a search text, and collect
 * distinct place names; both the search and the export reach the linked people through
 * ContactPerson. The export builds a twelve-column table, either as one separator-joined string or
 * as string arrays, and its header from string resources must keep the same column order as each
 * row. Times are epoch milliseconds, and an end time of 0 means none was set.
 */
package de.solnenor.contactdiary2.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.orm.SugarRecord;

import de.solnenor.contactdiary2.R;

import app.util.AppConstants;
import app.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContactItem extends SugarRecord implements Parcelable {

    public static final String EXTRA_MESSAGE = "contact";
    public static final String ID = "id";
    public static final String COPY = "copy";
    /**
     * Both hold epoch milliseconds. A date_end of 0 marks an entry without an end time: the age
     * filters then fall back to date, and the export leaves the end columns empty.
     */
    private long date, date_end;
    private String address, comment;
    private boolean mask, indoor, distance, vaccinated;
    /**
     * Values 1 to 6 map to a color resource and a label; any other value gets color 0 and an empty
     * label.
     */
    private int category;

    public ContactItem() {
        super();
    }

    /**
     * Reached only through CREATOR; the fields are filled by readFromParcel in the order
     * writeToParcel wrote them.
     */
    private ContactItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };

    /**
     * Matches on linked person names first, and only if none matches does it try the address and
     * the comment. For example, the query "Anna" finds an entry whose person is "anna" or whose
     * comment says "met ANNA". The candidates come from getList, so the stored 14-day preference
     * narrows the search too, and the newest-first order carries into the result.
     */
    public static ArrayList<ContactItem> find(Context context, String str) {
        ArrayList<ContactItem> list = new ArrayList<>();
        // The stored text and the query are both lowercased, so matching ignores case.
        str = str.toLowerCase();
        List<ContactItem> contactItems = ContactItem.getList(new AppPreferences(context).isOnly14Days());
        for (ContactItem contactItem : contactItems) {
            boolean match = false;
            for (String contactItemName : ContactPerson.getPersonNamesArrayByContactItem(contactItem)) {
                if (contactItemName != null && contactItemName.toLowerCase().contains(str)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                if (contactItem.getAddress().toLowerCase().contains(str))
                    match = true;
                if (contactItem.getComment().toLowerCase().contains(str))
                    match = true;
            }
            if (match) {
                list.add(contactItem);
            }
        }
        return list;
    }

    /**
     * Any exception during loading yields an empty list, so callers never receive null.
     */
    public static List<ContactItem> getList(boolean within14days) {
        try {
            if (within14days) {
                // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, which still fits in an int before
                // it is widened to long.
                long millis14days = 14 * 24 * 60 * 60 * 1000;
                Date date14daysAgo = new Date(System.currentTimeMillis() - millis14days);
                List<ContactItem> filteredContacts = new ArrayList<>();
                List<ContactItem> contacts = ContactItem.listAll(ContactItem.class, "dateend DESC");
                for (ContactItem item : contacts) {
                    // An entry without an end time (0) counts by its start time instead. The
                    // newest-first order from the query is kept.
                    if ((item.getDateEnd() == 0 ? item.getDate() : item.getDateEnd()) > date14daysAgo.getTime())
                        filteredContacts.add(item);
                }
                return filteredContacts;
            } else {
                return ContactItem.listAll(ContactItem.class, "dateend DESC");
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The mirror of getList's age filter: it keeps entries whose effective time (the end, or the
     * start when the end is 0) lies strictly before the cutoff, and it returns an empty list on
     * any exception.
     */
    public static List<ContactItem> getListOlderThan(int days) {
        try {
            Calendar cal = Calendar.getInstance();
            // Subtracting calendar days, rather than a fixed count of milliseconds, keeps the
            // local clock time. With days = 30, the cutoff is this moment 30 calendar days back.
            cal.add(Calendar.DATE, -1 * days);
            Date daysAgo = new Date(cal.getTimeInMillis());
            Log.e(AppConstants.appName, daysAgo.toString());
            List<ContactItem> filteredContacts = new ArrayList<>();
            List<ContactItem> contacts = ContactItem.listAll(ContactItem.class, "dateend DESC");
            for (ContactItem c : contacts) {
                long date = c.getDateEnd();
                if (date == 0)
                    date = c.getDate();
                if (date < daysAgo.getTime())
                    filteredContacts.add(c);
            }
            return filteredContacts;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns each distinct trimmed address once, in the database's ascending order. Because
     * sorting uses the untrimmed value while duplicates are checked after trimming, " Park" and
     * "Park" collapse into one "Park".
     */
    public static String[] getLocations() {
        List<ContactItem> contacts = ContactItem.listAll(ContactItem.class, "address ASC");
        List<String> addresses = new ArrayList<>();
        for (ContactItem contactItem : contacts) {
            if (!addresses.contains(contactItem.getAddress().trim()))
                addresses.add(contactItem.getAddress().trim());
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * Each column name is followed by the separator, trailing one included, and the leading
     * newline matches the newline that starts every row from getLogString.
     */
    private static String getLogHeader(Context context, String csvSeparator) {
        String csv = "\n";
        csv += context.getString(R.string.date_start) + csvSeparator;
        csv += context.getString(R.string.time_start) + csvSeparator;
        csv += context.getString(R.string.date_end) + csvSeparator;
        csv += context.getString(R.string.time_end) + csvSeparator;
        csv += context.getString(R.string.location) + csvSeparator;
        csv += context.getString(R.string.comment) + csvSeparator;
        csv += context.getString(R.string.mask) + csvSeparator;
        csv += context.getString(R.string.indoor) + csvSeparator;
        csv += context.getString(R.string.distance) + csvSeparator;
        csv += context.getString(R.string.vaccinated) + csvSeparator;
        csv += context.getString(R.string.category) + csvSeparator;
        csv += context.getString(R.string.section_persons) + csvSeparator;
        return csv;
    }

    /**
     * The string form of the export: the header, then one line per stored entry in database order,
     * regardless of age.
     */
    public static String getLogLines(Context context, String csvSeparator) {
        StringBuilder csv = new StringBuilder();
        csv.append(getLogHeader(context, csvSeparator));
        for (ContactItem contact : ContactItem.listAll(ContactItem.class)) {
            csv.append(contact.getLogString(context, csvSeparator));
        }
        return csv.toString();
    }

    /**
     * The array form of the same export; each element is one row of twelve cells, the header
     * first.
     */
    public static ArrayList<String[]> getLogLines(Context context) {
        ArrayList<String[]> result = new ArrayList<>();
        result.add(getLogHeader(context));
        for (ContactItem contact : ContactItem.listAll(ContactItem.class)) {
            result.add(contact.getLogArray(context));
        }
        return result;
    }

    /**
     * The column order here must match getLogArray and getLogString, or the cells land under the
     * wrong headings.
     */
    public static String[] getLogHeader(Context context) {
        return new String[]{
                context.getString(R.string.date_start),
                context.getString(R.string.time_start),
                context.getString(R.string.date_end),
                context.getString(R.string.time_end),
                context.getString(R.string.location),
                context.getString(R.string.comment),
                context.getString(R.string.mask),
                context.getString(R.string.indoor),
                context.getString(R.string.distance),
                context.getString(R.string.vaccinated),
                context.getString(R.string.category),
                context.getString(R.string.section_persons),
        };
    }

    /**
     * Yes/no cells use localized strings, and the address, comment and names pass through clean so
     * that a line break in the user's text cannot start a new row.
     */
    private String getLogString(Context context, String csvSeparator) {
        String csv = "\n";
        String persons = ContactPerson.getPersonNamesByContactItem(this);
        csv += getDateString() + csvSeparator;
        csv += getTimeString() + csvSeparator;
        // With no end time set, the end date and end time cells stay empty but keep their
        // separators, so the column count stays at twelve.
        csv += getDateEnd() > 0 ? getDateEndString() : "";
        csv += csvSeparator;
        csv += getDateEnd() > 0 ? getTimeEndString() : "";
        csv += csvSeparator;
        csv += clean(getAddress()) + csvSeparator;
        csv += clean(getComment()) + csvSeparator;
        csv += getMask() ? context.getString(R.string.yes) : context.getString(R.string.no);
        csv += csvSeparator;
        csv += getIndoor() ? context.getString(R.string.yes) : context.getString(R.string.no);
        csv += csvSeparator;
        csv += getDistance() ? context.getString(R.string.yes) : context.getString(R.string.no);
        csv += csvSeparator;
        csv += getVaccinated() ? context.getString(R.string.yes) : context.getString(R.string.no);
        csv += csvSeparator;
        csv += getCategoryColorString(context);
        csv += csvSeparator;
        csv += clean(persons);
        csv += csvSeparator;
        return csv;
    }

    /**
     * Same cells as getLogString, returned without separators for callers that write their own
     * format.
     */
    public String[] getLogArray(Context context) {
        String persons = ContactPerson.getPersonNamesByContactItem(this);
        return new String[]{
                getDateString(),
                getTimeString(),
                getDateEnd() > 0 ? getDateEndString() : "",
                getDateEnd() > 0 ? getTimeEndString() : "",
                clean(getAddress()),
                clean(getComment()),
                getMask() ? context.getString(R.string.yes) : context.getString(R.string.no),
                getIndoor() ? context.getString(R.string.yes) : context.getString(R.string.no),
                getDistance() ? context.getString(R.string.yes) : context.getString(R.string.no),
                getVaccinated() ? context.getString(R.string.yes) : context.getString(R.string.no),
                getCategoryColorString(context),
                clean(persons),
        };
    }

    /**
     * Turns every semicolon and line break into a space. A null input throws inside the try and
     * comes back as an empty string.
     */
    public String clean(String line) {
        try {
            return line.replace(";", " ").replace("\n", " ");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly, since a Parcel carries no field names.
     */
    private void readFromParcel(Parcel in) {
        setId(in.readLong());
        setDate(in.readLong());
        setDateEnd(in.readLong());
        setAddress(in.readString());
        setComment(in.readString());
        // Booleans travel as ints: 1 means true, and any other value reads as false.
        setMask(in.readInt() == 1);
        setIndoor(in.readInt() == 1);
        setDistance(in.readInt() == 1);
        setVaccinated(in.readInt() == 1);
        setCategory(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeLong(getDate());
        dest.writeLong(getDateEnd());
        dest.writeString(getAddress());
        dest.writeString(getComment());
        dest.writeInt(getMask() ? 1 : 0);
        dest.writeInt(getIndoor() ? 1 : 0);
        dest.writeInt(getDistance() ? 1 : 0);
        dest.writeInt(getVaccinated() ? 1 : 0);
        dest.writeInt(getCategory());
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Returns a color resource id, not a color value, so callers still have to resolve it.
     */
    public int getCategoryColor() {
        switch (getCategory()) {
            case 1:
                return R.color.category1;
            case 2:
                return R.color.category2;
            case 3:
                return R.color.category3;
            case 4:
                return R.color.category4;
            case 5:
                return R.color.category5;
            case 6:
                return R.color.category6;
        }
        return 0;
    }

    /**
     * Unknown categories give an empty string, which leaves the export's category cell empty.
     */
    public String getCategoryColorString(Context context) {
        switch (getCategory()) {
            case 1:
                return context.getString(R.string.category1);
            case 2:
                return context.getString(R.string.category2);
            case 3:
                return context.getString(R.string.category3);
            case 4:
                return context.getString(R.string.category4);
            case 5:
                return context.getString(R.string.category5);
            case 6:
                return context.getString(R.string.category6);
        }
        return "";
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDateEnd() {
        return date_end;
    }

    public void setDateEnd(long date_end) {
        this.date_end = date_end;
    }

    /**
     * Formats in the device's default time zone; Locale.ENGLISH only fixes how the digits are
     * written, since the pattern has no names. For example, midnight of 5 March in local time
     * gives "05.03.2024".
     */
    public String getDateEndString() {
        Date date = new Date(getDateEnd());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getDateString() {
        Date date = new Date(getDate());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getDateTimeEndString() {
        Date date = new Date(getDateEnd());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getDateTimeString() {
        Date date = new Date(getDate());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getTimeEndString() {
        Date date = new Date(getDateEnd());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getTimeString() {
        Date date = new Date(getDate());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    public boolean getDistance() {
        return distance;
    }

    public void setDistance(boolean distance) {
        this.distance = distance;
    }

    public boolean getIndoor() {
        return indoor;
    }

    public void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    public boolean getMask() {
        return mask;
    }

    public void setMask(boolean mask) {
        this.mask = mask;
    }

    public boolean getVaccinated() {
        return vaccinated;
    }

    public void setVaccinated(boolean vaccinated) {
        this.vaccinated = vaccinated;
    }

    /**
     * Copies the place, comment, flags and category from another entry but restarts both times at
     * the current moment. The id and the linked persons are not copied.
     */
    public void setByContactItem(ContactItem contactItem) {
        // Start and end are read from two separate clock calls, so the end can be a few
        // milliseconds after the start.
        setDate(System.currentTimeMillis());
        setDateEnd(System.currentTimeMillis());
        setAddress(contactItem.getAddress());
        setComment(contactItem.getComment());
        setMask(contactItem.getMask());
        setIndoor(contactItem.getIndoor());
        setDistance(contactItem.getDistance());
        setVaccinated(contactItem.getVaccinated());
        setCategory(contactItem.getCategory());
    }
}
