/*
 * Listener that an ItemLoader reports to for one AudioItem. A successful load passes the owner,
 * that item and the LoadResult on to access$3300; an error may record the failing file on the
 * owner.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_b2c2c8bf11$16 implements com.garvalio.badbny.ItemLoader.ItemLoadListener
{
    final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner;
    final com.garvalio.badbny.AudioItem val$item;

    Audioplayer_1610735277_b2c2c8bf11$16(final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner0,
                                         final com.garvalio.badbny.AudioItem item1)
    {
        owner = owner0;
        val$item = item1;
    }

    @Override
    public final void onLoaded(final com.garvalio.badbny.LoadResult loadresult)
    {
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$3300(owner,
                              val$item,
                              loadresult);
    }

    @Override
    public final void onError(final java.lang.String file,
                              final int error)
    {
        // Only codes -3 and -1 set owner.errorFile; any other code has no effect.
        if (error == -3 || error == -1)
            owner.errorFile = file;
    }
}
