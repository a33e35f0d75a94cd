/*
 * Listener tied to one activity and one audio item: it keeps some status messages on the activity
 * and passes the load result to the activity along with that item.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_8aeae76f4c$16 implements ItemLoader.ItemLoadListener {
    final Audioplayer_1610735277_8aeae76f4c this$0;
    final    AudioItem val$audioItem;

    Audioplayer_1610735277_8aeae76f4c$16(Audioplayer_1610735277_8aeae76f4c activity, AudioItem audioitem)
    {
        
            {
        this$0 = activity;
        val$audioItem = audioitem;
        }
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if(i == -3 || i == -1)
            this$0.statusMessage = s;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1610735277_8aeae76f4c.access$3300(this$0, val$audioItem, loadresult);
    }
}
