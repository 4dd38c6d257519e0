/*
 * Base of every screen. On create it reads the stored settings and applies the chosen night mode
 * before the activity itself is created. On every resume it adds or clears the keep-screen-on
 * window flag, so a changed setting takes effect as soon as the user returns to any screen.
 */
package base;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.util.AppPreferences;

/**
 * Base of all screens: holds the settings and applies the stored theme and keep-screen-on flag.
 */
public class ToolbarActivity extends AppCompatActivity {

    // the app settings read by the screens
    protected AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // settings is null until this line runs, so a subclass must call super.onCreate before it
        // reads settings.
        settings = new AppPreferences(getApplicationContext());
        // The theme must be set before the screen is created: 0 follows the system, 1 dark, 2 light.
        switch (settings.getTheme()) {
            case 1:
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            default:
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // keep the screen on while a screen of the app is shown, if set
        if (settings.isKeepOn()) {
            // The flag belongs to this window only, which is why every screen sets or clears it
            // again on its own resume.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
