/*
 * Removes dialog 3 and shows a toast saying track info could not be got; length 1 is
 * Toast.LENGTH_LONG.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610872388_e5d5967ef5$19 implements Runnable {
  final Audioplayer_1610872388_e5d5967ef5 outer;

  Audioplayer_1610872388_e5d5967ef5$19(Audioplayer_1610872388_e5d5967ef5 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
