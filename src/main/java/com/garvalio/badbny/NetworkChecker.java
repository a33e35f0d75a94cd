package com.garvalio.badbny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION, it records whether the active network
 * is connected, so that code without a Context can ask; online until told otherwise.
 */
public class NetworkChecker extends BroadcastReceiver {
    /**
     * volatile, so a read on another thread sees the receiver's last write.
     */
    private static volatile boolean online = true;

    static boolean isOnline() {
        return online;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as offline.
        online = info != null && info.isConnected();
    }
}
