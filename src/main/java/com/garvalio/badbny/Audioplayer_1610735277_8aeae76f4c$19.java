/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610735277_8aeae76f4c$19 implements Runnable {
    final Audioplayer_1610735277_8aeae76f4c this$0;

    Audioplayer_1610735277_8aeae76f4c$19(Audioplayer_1610735277_8aeae76f4c activity)
    {
        
            {
        this$0 = activity;
        }
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
