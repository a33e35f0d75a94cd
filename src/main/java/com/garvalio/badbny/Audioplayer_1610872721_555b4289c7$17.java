/*
 * Callback that fills the owning player's track fields for one audio item and opens dialog 2 after
 * closing dialog 3. Title and description always come from the item; artist, album and genre come
 * from the track info, or become empty strings when it is null. The comment is always cleared. All
 * fields are set before access$5100 runs, and showingTrackInfo is set before showDialog(2).
 */
package com.garvalio.badbny;

final class Audioplayer_1610872721_555b4289c7$17
    implements TrackInfoCallback
{

    final Audioplayer_1610872721_555b4289c7 owner;
    final AudioItem item;


    Audioplayer_1610872721_555b4289c7$17(Audioplayer_1610872721_555b4289c7 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1610872721_555b4289c7.access$5300(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1610872721_555b4289c7.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1610872721_555b4289c7.access$5500(owner);
        owner.showDialog(2);
    }
}
