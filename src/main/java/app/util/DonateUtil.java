/*
 * Launches a separate donate app when it is installed, or otherwise opens its store details page
 * through a market: URI. Both paths rely on getDonateIntent, which asks the PackageManager for
 * that app's launch intent.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class DonateUtil {

    /**
     * This method opens the Donate app or, if not installed, redirects to the PlayStore
     */
    public static void openDonatePage(Context context) {
        Intent intent = getDonateIntent(context);
        // The launch intent is null when the app is missing, so it is started only after the
        // installed check passes.
        if (isDonateAppInstalled(context))
            context.startActivity(intent);
        else
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.donate")).
                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * This method generates a launch intent for the "donate" App
     */
    private static Intent getDonateIntent(Context context) {
        final String DONATE_PACKAGE = "com.example.donate";
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(DONATE_PACKAGE);
        // NEW_TASK is required because the caller's context may not be an activity.
        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns true if the donate app is installed
     */
    public static boolean isDonateAppInstalled(Context context) {
        Intent intent = getDonateIntent(context);
        if (intent == null)
            return false;
        // The app counts as installed only if its launch intent resolves to at least one default
        // activity.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
