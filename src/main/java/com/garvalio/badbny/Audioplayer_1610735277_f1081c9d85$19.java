/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.garvalio.badbny;

import android.widget.Toast;

final class Audioplayer_1610735277_f1081c9d85$19 implements Runnable {
	final Audioplayer_1610735277_f1081c9d85 activity;

	Audioplayer_1610735277_f1081c9d85$19(final Audioplayer_1610735277_f1081c9d85 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
