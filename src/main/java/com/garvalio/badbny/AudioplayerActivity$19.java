package com.garvalio.badbny;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity player;

   AudioplayerActivity$19(AudioplayerActivity player) {
      this.player = player;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
   }
}
