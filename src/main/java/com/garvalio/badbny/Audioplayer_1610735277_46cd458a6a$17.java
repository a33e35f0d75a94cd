/*
 * Track-info callback for one item. It removes dialog 3, calls access$5300, fills the outer
 * player's info fields, calls access$5100 and access$5500, marks that track info is present, and
 * then shows dialog 2.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_46cd458a6a$17 implements TrackInfoCallback {
   final Audioplayer_1610735277_46cd458a6a outer;
   final AudioItem item;

   Audioplayer_1610735277_46cd458a6a$17(Audioplayer_1610735277_46cd458a6a activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audioplayer_1610735277_46cd458a6a.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      // A null trackInfo still shows the dialog, with empty artist, album and genre; the title and
      // URL always come from the item, and the comment is always empty.
      if(trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoGenre = trackInfo.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoUrl = this.item.url;
      Audioplayer_1610735277_46cd458a6a.access$5100(this.outer);
      this.outer.hasTrackInfo = true;
      Audioplayer_1610735277_46cd458a6a.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
