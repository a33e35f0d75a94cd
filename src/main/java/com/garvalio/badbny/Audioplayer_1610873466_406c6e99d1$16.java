/*
 * Callback for loading one audio item. A successful result is passed with the item to the owner's
 * access$3300. Only error codes -3 and -1 store the message in the owner's loadErrorMessage, and
 * other codes are ignored.
 */
package com.garvalio.badbny;

final class Audioplayer_1610873466_406c6e99d1$16 implements ItemLoader.ItemLoadListener {
    final Audioplayer_1610873466_406c6e99d1 owner;
    final AudioItem item;

    Audioplayer_1610873466_406c6e99d1$16(Audioplayer_1610873466_406c6e99d1 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1610873466_406c6e99d1.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String error, int loadErrorCode) {
        if (loadErrorCode == -3 || loadErrorCode == -1) {
            this.owner.loadErrorMessage = error;
        }
    }
}
