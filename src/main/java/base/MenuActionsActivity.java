/*
 * Shared base for screens with a list. It finds the platform list view by its standard id and sets
 * its adapter, shows short toasts, and builds the unlock prompt info. It also starts the intents
 * behind the main menu's rate, apps, feedback and donate items; each of these only builds an
 * intent and starts it.
 */
package base;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import app.util.DonateUtil;

import de.solnenor.contactdiary2.R;

/**
 * Screen base with a list view, the app lock prompt and the actions of the main menu.
 */
public class MenuActionsActivity extends BaseActivity {

    /**
     * Returns the list view of the current layout, null before a layout with one is set.
     */
    protected ListView getListView() {
        return findViewById(android.R.id.list);
    }

    protected void setListAdapter(ListAdapter adapter) {
        // Must run after setContentView with a layout that holds android.R.id.list, because
        // getListView returns null before that and this call would then throw.
        getListView().setAdapter(adapter);
    }

    protected void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The prompt shown to unlock the app; its negative button closes the screen.
     */
    protected BiometricPrompt.PromptInfo createPromptInfo() {
        // The builder requires a negative button text here, since device credentials are not
        // allowed as a fallback; without one, build throws.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setNegativeButtonText(getString(android.R.string.cancel))
                .build();
    }

    protected void openRatePage() {
        // The store address is built from the running package name, so the same code opens the
        // page of whichever package it runs in.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    protected void openMyApps() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/apps/")));
    }

    protected void openFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@help.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(intent);
    }

    protected void openDonate() {
        DonateUtil.openDonatePage(this);
    }
}
