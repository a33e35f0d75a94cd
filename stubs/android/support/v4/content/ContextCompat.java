/*
 * Stand-in for the Android Support Library's ContextCompat (not served here): only
 * startForegroundService, which the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    /**
     * Starts a service that must call startForeground at once; before API 26 a plain start.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
