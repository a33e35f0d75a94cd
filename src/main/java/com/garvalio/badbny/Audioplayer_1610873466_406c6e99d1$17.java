/*
 * Receives track info for one item. It removes dialog 3, fills the owner's trackInfo fields from
 * the result and the item, sets trackInfoReady, and shows dialog 2.
 */
package com.garvalio.badbny;

final class Audioplayer_1610873466_406c6e99d1$17 implements TrackInfoCallback {
    final Audioplayer_1610873466_406c6e99d1 owner;
    final AudioItem item;

    Audioplayer_1610873466_406c6e99d1$17(Audioplayer_1610873466_406c6e99d1 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        Audioplayer_1610873466_406c6e99d1.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still leads to the dialog, with empty artist, album and year but the
        // item's title and URL.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        Audioplayer_1610873466_406c6e99d1.access$5100(owner);
        owner.trackInfoReady = true;
        Audioplayer_1610873466_406c6e99d1.access$5500(owner);
        this.owner.showDialog(2);
    }
}
