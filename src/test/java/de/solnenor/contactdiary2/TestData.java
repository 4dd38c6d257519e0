package de.solnenor.contactdiary2;

import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;

/**
 * Saves entries the way the entry form does: the entry, then a person and a link for each name.
 */
public final class TestData {
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static ContactItem entry(long endAgo, String address, String comment, String... persons) {
        ContactItem item = new ContactItem();
        item.setDate(System.currentTimeMillis() - endAgo - 3_600_000);
        item.setDateEnd(System.currentTimeMillis() - endAgo);
        item.setAddress(address);
        item.setComment(comment);
        item.save();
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
}
