/*
 * Callback for track info about one AudioItem. It removes dialog 3, calls access$5300, fills the
 * owner's info fields from the item and the TrackInfo, marks the info as ready, calls access$5500
 * and shows dialog 2.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_b2c2c8bf11$17 implements com.garvalio.badbny.TrackInfoCallback
{
    final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner;
    final com.garvalio.badbny.AudioItem val$item;

    Audioplayer_1610735277_b2c2c8bf11$17(final com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11 owner0,
                                         final com.garvalio.badbny.AudioItem item1)
    {
        owner = owner0;
        val$item = item1;
    }

    @Override
    public final void onTrackInfo(final com.garvalio.badbny.TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$5300(owner);
        owner.infoFile = val$item.file;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is cleared even when a TrackInfo is present.
        owner.infoComment = "";
        owner.infoTitle = val$item.title;
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$5100(owner);
        owner.trackInfoReady = true;
        com.garvalio.badbny.Audioplayer_1610735277_b2c2c8bf11.access$5500(owner);
        owner.showDialog(2);
    }
}
