/*
 * Adds to the toolbar base a single check of whether the device has a secure lock screen; a
 * missing keyguard service counts as none.
 */
package base;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Screen base for the screens that take part in the app lock.
 */
public class BaseActivity extends ToolbarActivity {

    /**
     * Returns true if the device can authenticate the user at all, i.e. has a secure lock screen.
     */
    protected boolean isAuthenticationAvailable() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }
}
