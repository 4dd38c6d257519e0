/*
 * Links one diary entry to one person by their record ids, so an entry can list many people and a
 * person can appear in many entries. The static helpers go from an entry to its link rows, then to
 * the PersonItem records, then to names, either as an array or as one comma-joined string. Each
 * instance is also a Sugar record and can be parcelled as three longs.
 */
package de.solnenor.contactdiary2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class ContactPerson extends SugarRecord implements Parcelable {

    public static final String EXTRA_MESSAGE = "contactperson";
    private long contactid, personid;

    public ContactPerson() {
        super();
    }

    private ContactPerson(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<ContactPerson> CREATOR = new Creator<ContactPerson>() {
        public ContactPerson createFromParcel(Parcel in) {
            return new ContactPerson(in);
        }

        public ContactPerson[] newArray(int size) {
            return new ContactPerson[size];
        }
    };

    /**
     * Counts link rows without loading them; the entry's id is passed as a string query argument.
     */
    public static long getCountByContactItem(ContactItem contactItem) {
        String where = "contactid = ?";
        String[] whereArgs = {String.valueOf(contactItem.getId())};
        return ContactPerson.count(ContactPerson.class, where, whereArgs);
    }

    public static List<ContactPerson> getListByContactItem(ContactItem contactItem) {
        return ContactPerson.find(ContactPerson.class, "contactid = ?", String.valueOf(contactItem.getId()));
    }

    /**
     * Looks up each linked person by id; a link whose person no longer exists is skipped, so the
     * result can be shorter than the link count.
     */
    public static List<PersonItem> getPersonItemsByContactItem(ContactItem contactItem) {
        List<ContactPerson> contactPersons = getListByContactItem(contactItem);
        List<PersonItem> personItems = new ArrayList<>();
        for (ContactPerson contactPerson : contactPersons) {
            PersonItem personItem = ContactPerson.findById(PersonItem.class, contactPerson.getPersonId());
            if (personItem != null) personItems.add(personItem);
        }
        return personItems;
    }

    public static String[] getPersonNamesArrayByContactItem(ContactItem contactItem) {
        List<PersonItem> items = getPersonItemsByContactItem(contactItem);
        ArrayList<String> personNames = new ArrayList<>();
        for (PersonItem i : items)
            personNames.add(i.getName());
        return personNames.toArray(new String[0]);
    }

    /**
     * Joins the names with ", " and adds no separator after the last one: ["Anna", "Ben"] gives
     * "Anna, Ben", one name gives just that name, and none gives "".
     */
    public static String getPersonNamesByContactItem(ContactItem contactItem) {
        StringBuilder result = new StringBuilder();
        String[] array = getPersonNamesArrayByContactItem(contactItem);
        int i = 0;
        for (String str : array) {
            i++;
            result.append(str);
            if (i < array.length) result.append(", ");
        }
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the id, the entry id and the person id in the same order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        setId(in.readLong());
        setContactId(in.readLong());
        setPersonId(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeLong(getContactId());
        dest.writeLong(getPersonId());
    }

    /**
     * Resolves the stored entry id against the database on every call; a failed lookup returns
     * null instead of throwing.
     */
    public ContactItem getContact() {
        try {
            return findById(ContactItem.class, contactid);
        } catch (Exception e) {
            return null;
        }
    }

    public long getContactId() {
        return contactid;
    }

    public void setContactId(long contactid) {
        this.contactid = contactid;
    }

    /**
     * A null argument is ignored, leaving the previous entry id in place.
     */
    public void setContact(ContactItem contactItem) {
        if (contactItem != null)
            this.contactid = contactItem.getId();
    }

    public PersonItem getPerson() {
        try {
            return findById(PersonItem.class, personid);
        } catch (Exception e) {
            return null;
        }
    }

    public long getPersonId() {
        return personid;
    }

    public void setPerson(PersonItem personItem) {
        if (personItem != null)
            this.personid = personItem.getId();
    }

    public void setPersonId(long personid) {
        this.personid = personid;
    }
}
