/*
 * Listener for loading one audio item: it passes the load result back to the owning player
 * together with the item captured at construction, and it keeps status messages for codes -3 and
 * -1 as the owner's load error message.
 */
package com.garvalio.badbny;

final class Audioplayer_1610872721_555b4289c7$16
    implements LoadListener.ItemLoadListener
{

    final Audioplayer_1610872721_555b4289c7 owner;
    final AudioItem item;


    Audioplayer_1610872721_555b4289c7$16(Audioplayer_1610872721_555b4289c7 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1610872721_555b4289c7.access$3300(owner, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Other codes are ignored, and a later matching call overwrites the stored message.
        if (i == -3 || i == -1) {
            owner.loadErrorMessage = s;
        }
    }
}
