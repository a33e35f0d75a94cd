/*
 * Passes a track result, together with its AudioItem, to the activity, and keeps the message for
 * status codes -1 and -3 in errorMessage.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_f1081c9d85$16 implements TrackRequest.Listener {
	final Audioplayer_1610735277_f1081c9d85 activity;
	final AudioItem item;

	Audioplayer_1610735277_f1081c9d85$16(final Audioplayer_1610735277_f1081c9d85 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		Audioplayer_1610735277_f1081c9d85.access$3300(this.activity, this.item, result);
	}

	@Override
	public final void onStatus(final String msg, final int n) {
		// Every other status code is ignored.
		switch (n) {
          case -1:
              case -3:
              activity.errorMessage = msg;
              break;
		}
	}
}
