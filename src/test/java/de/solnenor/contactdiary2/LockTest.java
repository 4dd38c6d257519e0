/*
 * Checks the app lock: with the biometric preference on and the device reported as secure, the
 * list screen must keep its list out of view until a biometric prompt succeeds. The lock menu item
 * must hide the list again, and an error from the prompt's negative button must finish the screen.
 * Other screens must finish right after setup unless started with the "launchedByIntent" extra.
 * The setup method runs before each test, so every activity a test creates starts locked. After
 * each prompt result, settle pumps the main looper before any assert reads the screen.
 */
package de.solnenor.contactdiary2;

import static de.solnenor.contactdiary2.TestSupport.entry;
import static de.solnenor.contactdiary2.TestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.biometric.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppPreferences;
import de.solnenor.contactdiary2.activity.AboutActivity;
import de.solnenor.contactdiary2.activity.AddContactActivity;
import de.solnenor.contactdiary2.activity.ContactListActivity;
import de.solnenor.contactdiary2.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void lockOnSecureDevice() {
        // Both the stored preference and the secure flag of the shadow keyguard are set before
        // every test; the tests expect both to hold for the lock to apply.
        new AppPreferences(app).setBiometricSecurity(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    /** lets the prompt's callback run on the activity's executor and then on the main thread */
    private static void settle() throws InterruptedException {
        // Forty rounds of 50 ms give the prompt's callback up to about two seconds to reach the
        // main looper. Each round idles the looper, so work posted in between runs before the next
        // sleep.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void listHiddenUntilAuthenticatedAndLockHidesItAgain() throws Exception {
        entry(0, "Berlin", "");
        ContactListActivity activity = Robolectric.setupActivity(ContactListActivity.class);
        // The window carries FLAG_SECURE from launch, before any authentication.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // Before authentication the list view is not there at all, so the lookup gives null rather
        // than a hidden view.
        assertNull(activity.findViewById(android.R.id.list));

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The single entry saved at the start of this test gives exactly one adapter row.
        assertEquals(1, list.getAdapter().getCount());

        // Locking sets the list to GONE and clears the subtitle. It also opens a new prompt
        // session, which the next success answers.
        select(shadowOf(activity).getOptionsMenu(), R.id.menuLock);
        assertEquals(View.GONE, list.getVisibility());
        assertNull(activity.getSupportActionBar().getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void unrecognisedAttemptKeepsPromptAndNegativeButtonClosesTheList() throws Exception {
        ContactListActivity activity = Robolectric.setupActivity(ContactListActivity.class);
        // A single unrecognised attempt must leave the screen running. Only the negative-button
        // error afterwards makes it finish.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        settle();
        assertFalse(activity.isFinishing());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherScreensCloseOnResumeUnlessJustLaunched() {
        for (Class<? extends Activity> screen : new Class[]{SettingsActivity.class, AboutActivity.class, AddContactActivity.class}) {
            // The class's simple name is the assertion message, so a failure shows which screen
            // stayed open.
            assertTrue(screen.getSimpleName(), Robolectric.setupActivity(screen).isFinishing());
        }
        AboutActivity launched = Robolectric.buildActivity(AboutActivity.class,
                new android.content.Intent(app, AboutActivity.class).putExtra("launchedByIntent", true)).setup().get();
        assertFalse(launched.isFinishing());
    }
}
