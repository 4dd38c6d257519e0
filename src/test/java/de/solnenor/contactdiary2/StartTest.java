/*
 * Seeds two entries, starts the list screen, prints its title, subtitle and the text of each row,
 * and checks the order and the counts. Native graphics mode and the fixed screen qualifiers give
 * the window a real size, so the decor view can be drawn into a bitmap.
 */
package de.solnenor.contactdiary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.solnenor.contactdiary2.activity.ContactListActivity;

/**
 * Starts the app as Android does (its Application, then the launcher activity), prints what the
 * list screen shows and saves a screenshot of it to target/screenshots/list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void startShowsEntriesNewestEndFirstWithCounts() throws Exception {
        // Berlin ended two days ago and Hamburg one day ago, so Hamburg comes first. Three person
        // rows are saved (Anna twice), yet the subtitle must say 2 persons.
        TestSupport.entry(2 * TestSupport.DAY, "Berlin", "lunch", "Anna", "Ben");
        TestSupport.entry(TestSupport.DAY, "Hamburg", "meeting", "Anna");
        ContactListActivity activity = Robolectric.setupActivity(ContactListActivity.class);

        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
        // Only rows that have been laid out are counted as children.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("Row " + (i + 1) + ":");
            texts(list.getChildAt(i), row);
            System.out.println(row);
        }
        assertEquals("2 entries, 2 persons", activity.getSupportActionBar().getSubtitle());
        assertEquals("Hamburg", ((TextView) list.getChildAt(0).findViewById(R.id.item_location)).getText().toString());
        assertEquals("Anna, Ben", ((TextView) list.getChildAt(1).findViewById(R.id.item_persons)).getText().toString());

        View root = activity.getWindow().getDecorView();
        // With w360dp at xhdpi (factor 2), the window is drawn into an ARGB_8888 bitmap about 720
        // px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/list.png");
        // The path is relative to the working directory, so the parent folder is created there if
        // missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        assertTrue(file.length() > 0);
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text after " | ". Views that are
     * neither TextViews nor groups add nothing.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
