package com.garvalio.badbny;

import android.widget.Toast;

/**
 * Task that removes dialog 3 and shows the unable-to-get-track-info message as a toast with
 * duration 1.
 */
final class Audioplayer_1610735277_961bd92c77$19 implements Runnable {

    final Audioplayer_1610735277_961bd92c77 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1610735277_961bd92c77$19(Audioplayer_1610735277_961bd92c77 activity) {
        super();
        outer = activity;
    }
}
