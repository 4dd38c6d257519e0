/*
 * A person as a Sugar record that holds only a name and can be parcelled as id plus name; getNames
 * collects distinct trimmed names for lists, either from every person or only from people linked
 * to recent entries.
 */
package de.solnenor.contactdiary2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class PersonItem extends SugarRecord implements Parcelable {

    public static final String EXTRA_MESSAGE = "person";
    private String name;

    public PersonItem() {
        super();
    }

    private PersonItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<PersonItem> CREATOR = new Creator<PersonItem>() {
        public PersonItem createFromParcel(Parcel in) {
            return new PersonItem(in);
        }

        public PersonItem[] newArray(int size) {
            return new PersonItem[size];
        }
    };

    /**
     * Removes duplicates after trimming, keeping the first position of each name.
     */
    public static String[] getNames(boolean only14days) {
        List<String> names = new ArrayList<>();
        if (only14days) {
            // Uses the 14-day filter directly instead of reading the stored preference, and the
            // names follow the newest-first order of the entries rather than the alphabet.
            List<ContactItem> contactItems = ContactItem.getList(true);
            for (ContactItem contactItem : contactItems) {
                List<PersonItem> personItems = ContactPerson.getPersonItemsByContactItem(contactItem);
                for (PersonItem personItem : personItems) {
                    if (!names.contains(personItem.getName().trim()))
                        names.add(personItem.getName().trim());
                }
            }
        } else {
            // Sorted by the database on the untrimmed name, so a name with leading spaces may sort
            // apart from its trimmed form.
            List<PersonItem> personItems = PersonItem.listAll(PersonItem.class, "name ASC");
            for (PersonItem personItem : personItems) {
                if (!names.contains(personItem.getName().trim()))
                    names.add(personItem.getName().trim());
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        setId(in.readLong());
        setName(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
