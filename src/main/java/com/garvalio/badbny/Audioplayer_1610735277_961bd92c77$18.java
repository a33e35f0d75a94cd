/*
 * Task that shows dialog 2 with only the item's title and path, blanking artist, album, year and
 * comment. It matches the null-info case of the callback above, except that access$5500 runs
 * before the fields are filled rather than after.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_961bd92c77$18 implements Runnable {

    final Audioplayer_1610735277_961bd92c77 outer;
    final AudioItem val$item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1610735277_961bd92c77.access$5300(outer);
        Audioplayer_1610735277_961bd92c77.access$5500(outer);
        outer.infoTitle = val$item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = val$item.path;
        Audioplayer_1610735277_961bd92c77.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audioplayer_1610735277_961bd92c77$18(Audioplayer_1610735277_961bd92c77 activity, AudioItem audioitem) {
        super();
        outer = activity;
        val$item = audioitem;
    }
}
