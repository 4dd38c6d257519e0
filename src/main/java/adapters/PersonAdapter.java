/*
 * Shows the person names of the entry form in a recycler list, one row per name. It reads the
 * caller's list directly, so a change to that list appears once the caller notifies the adapter.
 * Each row's long-press listener stores that row's position before the context menu opens, and the
 * activity reads it back through getContextPosition to learn which row the menu refers to.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.solnenor.contactdiary2.R;

import java.util.ArrayList;

/**
 * Rows of the person names of the entry form; remembers the row last long-pressed for the
 * activity's context menu.
 */
public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final ArrayList<String> personNames;
    /**
     * Stays -1 until the first long press, so a reader must treat a negative value as no row
     * chosen.
     */
    private int contextPosition = -1;

    public PersonAdapter(Context context, ArrayList<String> personNames) {
        this.inflater = LayoutInflater.from(context);
        this.personNames = personNames;
    }

    public int getContextPosition() {
        return contextPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_person, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(personNames.get(position));
    }

    @Override
    public int getItemCount() {
        return personNames.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_name);
            // Not consumed, so the long press goes on to the context menu registered for the list.
            itemView.setOnLongClickListener(v -> {
                // getAdapterPosition itself returns -1 while a row is being removed or its layout
                // is pending, so a stored -1 can still follow a long press.
                contextPosition = getAdapterPosition();
                return false;
            });
        }
    }
}
