/*
 * Checks that the static online state in NetworkChecker follows connectivity broadcasts. It first
 * broadcasts with no active network, then again after restoring the original one, and reads
 * isOnline after each broadcast.
 */
package com.garvalio.badbny;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckerTest {

    @Test
    public void followsConnectivityBroadcasts() {
        Application context = RuntimeEnvironment.getApplication();
        // The receiver is registered at run time for the connectivity action, so each
        // sendBroadcast below reaches it.
        context.registerReceiver(new NetworkChecker(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps Robolectric's default active network so the second half can restore it.
        android.net.NetworkInfo connected = manager.getActiveNetworkInfo();

        // A null active network stands for being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only queued on the main looper, so idling it delivers the broadcast
        // before the assert runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NetworkChecker.isOnline());

        shadowOf(manager).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetworkChecker.isOnline());
    }
}
