/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the context.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_b2c2c8bf11$19 implements Runnable
{
    final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner;

    Audioplayer_1610735277_b2c2c8bf11$19(final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner0)
    {
        owner = owner0;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner,
                                      com.garvalio.badbny.R.string.unable_to_get_track_info,
                                      android.widget.Toast.LENGTH_LONG).show();
    }
}
