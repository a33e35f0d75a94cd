/*
 * Runnable that shows the info dialog for an item without any track details, using only its title
 * and URL and leaving artist, album, genre and comment empty.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_46cd458a6a$18 implements Runnable {
   final Audioplayer_1610735277_46cd458a6a outer;
   final AudioItem item;

   Audioplayer_1610735277_46cd458a6a$18(Audioplayer_1610735277_46cd458a6a activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1610735277_46cd458a6a.access$5300(this.outer);
      // Unlike the track-info callback, this calls access$5500 before the info fields are filled.
      Audioplayer_1610735277_46cd458a6a.access$5500(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoUrl = this.item.url;
      Audioplayer_1610735277_46cd458a6a.access$5100(this.outer);
      this.outer.hasTrackInfo = true;
      this.outer.showDialog(2);
   }
}
