package com.garvalio.badbny;

/**
 * Shows track info using only the item's title and URL, with every other field left empty.
 */
final class AudioplayerActivity$18 implements Runnable {
   final AudioplayerActivity player;
   final AudioItem item;

   AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      AudioplayerActivity.access$5300(this.player);
      AudioplayerActivity.access$5500(this.player);
      this.player.infoTitle = this.item.title;
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
      this.player.infoComment = "";
      this.player.infoUrl = this.item.url;
      AudioplayerActivity.access$5100(this.player);
      // Flag is set before showDialog(2), so it is already true while that dialog is being built.
      this.player.trackInfoShown = true;
      this.player.showDialog(2);
   }
}
