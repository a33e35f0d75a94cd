package com.garvalio.badbny;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 after closing dialog 3.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
   final AudioplayerActivity player;
   final AudioItem item;

   AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.player.removeDialog(3);
      AudioplayerActivity.access$5300(this.player);
      this.player.infoTitle = this.item.title;
      // A null result still shows the dialog, with empty artist, album and genre.
      if(info != null) {
         this.player.infoArtist = info.artist;
         this.player.infoAlbum = info.album;
         this.player.infoGenre = info.genre;
      } else {
         this.player.infoArtist = "";
         this.player.infoAlbum = "";
         this.player.infoGenre = "";
      }

      // Comment is always cleared, whatever the result.
      this.player.infoComment = "";
      this.player.infoUrl = this.item.url;
      AudioplayerActivity.access$5100(this.player);
      this.player.trackInfoShown = true;
      AudioplayerActivity.access$5500(this.player);
      this.player.showDialog(2);
   }
}
