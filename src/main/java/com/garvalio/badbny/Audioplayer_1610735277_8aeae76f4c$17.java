/*
 * Callback that fills the activity's info fields for one audio item from the fetched track info,
 * then shows dialog 2.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_8aeae76f4c$17 implements TrackInfoCallback {
    final Audioplayer_1610735277_8aeae76f4c this$0;
    final    AudioItem val$audioItem;

    Audioplayer_1610735277_8aeae76f4c$17(Audioplayer_1610735277_8aeae76f4c activity, AudioItem audioitem)
    {
        
            {
        this$0 = activity;
        val$audioItem = audioitem;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1610735277_8aeae76f4c.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the audio item.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audioplayer_1610735277_8aeae76f4c.access$5100(this$0);
        // The shown flag is set before showDialog(2) runs.
        this$0.infoDialogShown = true;
        Audioplayer_1610735277_8aeae76f4c.access$5500(this$0);
        this$0.showDialog(2);
    }
}
