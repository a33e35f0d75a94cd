/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610735277_46cd458a6a$19 implements Runnable {
   final Audioplayer_1610735277_46cd458a6a outer;

   Audioplayer_1610735277_46cd458a6a$19(Audioplayer_1610735277_46cd458a6a activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // The duration 1 is the value of Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
