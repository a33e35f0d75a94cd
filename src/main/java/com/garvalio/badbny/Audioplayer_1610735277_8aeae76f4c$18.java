/*
 * Runnable that shows the info dialog for one audio item without track info. Artist, album, year
 * and comment are blank, and title and description come from the item.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_8aeae76f4c$18 implements Runnable {
    final Audioplayer_1610735277_8aeae76f4c this$0;
    final    AudioItem val$audioItem;

    Audioplayer_1610735277_8aeae76f4c$18(Audioplayer_1610735277_8aeae76f4c activity, AudioItem audioitem)
    {
        
            {
        this$0 = activity;
        val$audioItem = audioitem;
        }
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1610735277_8aeae76f4c.access$5300(this$0);
        // Here access$5500 runs before the fields are set, while the track-info callback calls it
        // after access$5100.
        Audioplayer_1610735277_8aeae76f4c.access$5500(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audioplayer_1610735277_8aeae76f4c.access$5100(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
