/*
 * Does the same display step as the track-info callback when no details are available: dialog 3 is
 * removed, the info fields are taken from the item with artist, album, genre and comment blank,
 * trackInfoReady is set and dialog 2 shown. Here access$5500 runs before the fields are filled
 * rather than after.
 */
package com.garvalio.badbny;

final class Audioplayer_1610872388_e5d5967ef5$18 implements Runnable {
  final Audioplayer_1610872388_e5d5967ef5 outer;
  final AudioItem item;

  Audioplayer_1610872388_e5d5967ef5$18(Audioplayer_1610872388_e5d5967ef5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1610872388_e5d5967ef5.access$5300(this.outer);
    Audioplayer_1610872388_e5d5967ef5.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audioplayer_1610872388_e5d5967ef5.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
