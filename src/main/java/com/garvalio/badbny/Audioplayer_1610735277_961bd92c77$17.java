/*
 * Callback that fills the outer screen's info fields for one item and shows dialog 2 after
 * removing dialog 3. Artist, album and year come from the track info or are blank when it is null,
 * and the comment is always blank. Calls access$5300, then access$5100 and access$5500 around
 * setting showingTrackInfo.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_961bd92c77$17 implements TrackInfoCallback {

    final Audioplayer_1610735277_961bd92c77 outer;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1610735277_961bd92c77.access$5300(outer);
        outer.infoTitle = val$item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = val$item.path;
        Audioplayer_1610735277_961bd92c77.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1610735277_961bd92c77.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1610735277_961bd92c77$17(Audioplayer_1610735277_961bd92c77 activity, AudioItem audioitem) {
        super();
        outer = activity;
        val$item = audioitem;
    }
}
