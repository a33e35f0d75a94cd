/*
 * Shows the owner's dialog 2 with only the item's title and URL, leaving artist, album, year and
 * comment empty.
 */
package com.garvalio.badbny;

final class Audioplayer_1610873466_406c6e99d1$18 implements Runnable {
    final Audioplayer_1610873466_406c6e99d1 owner;
    final AudioItem item;

    Audioplayer_1610873466_406c6e99d1$18(Audioplayer_1610873466_406c6e99d1 obj, AudioItem audioItem) {
        this.owner = obj;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1610873466_406c6e99d1.access$5300(owner);
        // Unlike the track info callback, access$5500 runs here before the fields are filled and
        // access$5100 is called.
        Audioplayer_1610873466_406c6e99d1.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        Audioplayer_1610873466_406c6e99d1.access$5100(owner);
        owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
