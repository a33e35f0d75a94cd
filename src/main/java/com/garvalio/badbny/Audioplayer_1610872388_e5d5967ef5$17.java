/*
 * Fills the enclosing player's track-info fields when details arrive for one item, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item; artist, album
 * and genre come from the details, or are blank when the details are null, and the comment is
 * always blank.
 */
package com.garvalio.badbny;

final class Audioplayer_1610872388_e5d5967ef5$17 implements TrackInfoCallback {
  final Audioplayer_1610872388_e5d5967ef5 outer;
  final AudioItem item;

  Audioplayer_1610872388_e5d5967ef5$17(Audioplayer_1610872388_e5d5967ef5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1610872388_e5d5967ef5.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    } 
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audioplayer_1610872388_e5d5967ef5.access$5100(this.outer);
    // trackInfoReady is set only after every info field has been filled.
    this.outer.trackInfoReady = true;
    Audioplayer_1610872388_e5d5967ef5.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
