/*
 * Runnable that shows dialog 2 for one AudioItem with only its file and title filled in, and
 * artist, album, year and comment cleared.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_b2c2c8bf11$18 implements Runnable
{
    final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner;
    final com.garvalio.badbny.AudioItem val$item;

    Audioplayer_1610735277_b2c2c8bf11$18(final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner0,
                                         final com.garvalio.badbny.AudioItem item1)
    {
        owner = owner0;
        val$item = item1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$5300(owner);
        // Here access$5500 runs before the info fields are filled and trackInfoReady is set, which
        // is the reverse of the order in the TrackInfoCallback in $17.
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$5500(owner);
        owner.infoFile = val$item.file;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoTitle = val$item.title;
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
