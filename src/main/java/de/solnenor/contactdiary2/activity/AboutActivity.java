/*
 * Shows an about page: fills the version and app name into an HTML string resource, renders it
 * with tappable links, and a long press on the logo turns on verbose logging. The caller gets
 * RESULT_OK unless a resume closes the page. When the biometric lock is on, that happens on any
 * resume not directly after a launch with the launchedByIntent extra, because the flag is cleared
 * after each resume.
 */
package de.solnenor.contactdiary2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import base.ToolbarActivity;

import de.solnenor.contactdiary2.R;
import de.solnenor.contactdiary2.app.ContactDiaryApplication;

public class AboutActivity
extends ToolbarActivity
{
    // context in which the activity was started
    private boolean launchedByIntent = false;

    /**
     * Sets the application-wide verbose logging flag; returning true marks the long press as
     * handled.
     */
    private boolean onLogoLongClick(View v)
    {
        ((ContactDiaryApplication) getApplication()).verboseLogging = true;
        Toast.makeText(getApplicationContext(), getString(android.R.string.ok),Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setResult(Activity.RESULT_OK);

        // setup toolbar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.privacy);

        ImageView imvLogo = findViewById(R.id.logo);
        imvLogo.setOnLongClickListener(this::onLogoLongClick);

        // get version number
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup throws, versionName stays empty and the placeholder is simply
            // removed from the text.
            versionName = pInfo.versionName + " (" + pInfo.versionCode + ")";
        }
        catch(Exception e) {}

        TextView text = findViewById(R.id.content);
        String textContent = getString(R.string.info_about);
        textContent = textContent.replace("###VERSION###", versionName).replace("###NAME###", getString(R.string.app_name));

        // The two-argument fromHtml needs API 24 (N), so older devices fall back to the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text.setText(Html.fromHtml(textContent, Html.FROM_HTML_MODE_LEGACY));
        } else {
            text.setText(Html.fromHtml(textContent));
        }
        // Without this movement method the HTML links would display but not react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        Intent intent = getIntent();
        if(intent.hasExtra("launchedByIntent") && intent.getBooleanExtra("launchedByIntent", false) == true) {
            launchedByIntent = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(launchedByIntent == false) {
            // if lock is enabled and we do not start by selection of the menu item, return to list
            if(settings.isBiometricSecurity() == true) {
                // Overrides the RESULT_OK set in onCreate so the caller can tell the page was
                // closed by the lock.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
        // Cleared so that a later resume, for example from background, runs the lock check again.
        launchedByIntent = false;
    }
}
