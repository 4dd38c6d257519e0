/*
 * Binds each diary entry to one row of the list, reusing the recycled row the list passes in and
 * inflating the item layout only when there is none. Every call fills the date text, location,
 * joined person names, comment and category colour strip, so a reused row never keeps the values
 * of the entry it showed before.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.solnenor.contactdiary2.R;
import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;

import java.util.List;

/**
 * Rows of the contact list, one entry each, in the order of the given list.
 */
public class ContactAdapter extends ArrayAdapter<ContactItem> {

    public ContactAdapter(Context context, List<ContactItem> contacts) {
        super(context, R.layout.item_contact, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_contact, parent, false);
        ContactItem item = getItem(position);

        String date = item.getDateTimeString();
        // An end of 0 or less counts as no end, so only the start is shown; otherwise the text
        // becomes start, " - ", end.
        if (item.getDateEnd() > 0) {
            date += " - " + item.getDateTimeEndString();
        }
        ((TextView) row.findViewById(R.id.item_date)).setText(date);
        ((TextView) row.findViewById(R.id.item_location)).setText(item.getAddress());
        ((TextView) row.findViewById(R.id.item_persons)).setText(ContactPerson.getPersonNamesByContactItem(item));
        ((TextView) row.findViewById(R.id.item_comment)).setText(item.getComment());

        // 0 means no category, shown without colour
        row.findViewById(R.id.item_category).setBackgroundColor(item.getCategoryColor() == 0 ? 0
                : ContextCompat.getColor(getContext(), item.getCategoryColor()));
        return row;
    }
}
