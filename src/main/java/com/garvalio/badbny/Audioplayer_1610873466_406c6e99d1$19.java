/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610873466_406c6e99d1$19 implements Runnable {
    final Audioplayer_1610873466_406c6e99d1 owner;

    Audioplayer_1610873466_406c6e99d1$19(Audioplayer_1610873466_406c6e99d1 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
