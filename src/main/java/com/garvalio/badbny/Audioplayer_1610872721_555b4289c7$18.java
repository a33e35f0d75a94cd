/*
 * Runnable that opens dialog 2 for an audio item using only the item's title and description, with
 * artist, album, genre and comment all set to empty strings. Unlike the TrackInfoCallback version,
 * it calls access$5500 before the fields are filled rather than after.
 */
package com.garvalio.badbny;

final class Audioplayer_1610872721_555b4289c7$18
    implements Runnable
{

    final Audioplayer_1610872721_555b4289c7 owner;
    final AudioItem item;


    Audioplayer_1610872721_555b4289c7$18(Audioplayer_1610872721_555b4289c7 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1610872721_555b4289c7.access$5300(owner);
        Audioplayer_1610872721_555b4289c7.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1610872721_555b4289c7.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
