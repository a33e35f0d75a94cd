/*
 * Listener for loading one AudioItem: a successful result is passed on to access$3300 together
 * with the item, and onError keeps the message only for codes -3 and -1, ignoring all other codes.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_961bd92c77$16 implements ItemLoader.ItemLoadListener {

    final Audioplayer_1610735277_961bd92c77 outer;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer_1610735277_961bd92c77.access$3300(outer, val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.loadErrorMessage = s;
        }
    }

    Audioplayer_1610735277_961bd92c77$16(Audioplayer_1610735277_961bd92c77 activity, AudioItem audioitem) {
        super();
        outer = activity;
        val$item = audioitem;
    }
}
