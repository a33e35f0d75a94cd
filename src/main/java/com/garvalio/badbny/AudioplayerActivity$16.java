package com.garvalio.badbny;

/**
 * Forwards a finished item load to the activity and records the message of certain failure codes.
 */
final class AudioplayerActivity$16 implements LoadListener.ItemLoadListener {
   final AudioplayerActivity player;
   final AudioItem item;

   AudioplayerActivity$16(AudioplayerActivity player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onItemLoaded(LoadResult result) {
      AudioplayerActivity.access$3300(this.player, this.item, result);
   }

   @Override
   public final void onLoadStatus(String message, int code) {
      // Only codes -3 and -1 replace lastLoadError; other codes are ignored.
      if(code == -3 || code == -1) {
         this.player.lastLoadError = message;
      }

   }
}
