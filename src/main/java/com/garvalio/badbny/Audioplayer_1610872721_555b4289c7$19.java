/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast over the
 * owning player.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610872721_555b4289c7$19
    implements Runnable
{

    final Audioplayer_1610872721_555b4289c7 owner;


    Audioplayer_1610872721_555b4289c7$19(Audioplayer_1610872721_555b4289c7 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
