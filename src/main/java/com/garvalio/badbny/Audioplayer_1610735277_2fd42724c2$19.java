/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as the toast's context.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610735277_2fd42724c2$19 implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	Audioplayer_1610735277_2fd42724c2$19(Audioplayer_1610735277_2fd42724c2 activity)
	{
		this.outer = activity;
	}
	final Audioplayer_1610735277_2fd42724c2 outer;
}
