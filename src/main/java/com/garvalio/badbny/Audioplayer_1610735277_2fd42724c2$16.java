/*
 * Receives the result of a track lookup for one audio item on behalf of the activity it was built
 * with. A loaded result is passed to postTrackInfoWorker along with that item, and a failure only
 * records its message for two codes.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_2fd42724c2$16 implements TrackLookup.LookupListener {

	@Override
	public final void onLoaded(LoadResult result) {
		
		outer.postTrackInfoWorker(item, result);
	}

	// only these error codes keep the lookup's message
	@Override
	public final void onFailure(String message, int remaining) {
		if (remaining == -3
				|| remaining == -1){
			outer.lookupErrorMessage = message;
		}
	}
	Audioplayer_1610735277_2fd42724c2$16(Audioplayer_1610735277_2fd42724c2 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	final Audioplayer_1610735277_2fd42724c2 outer;
	final AudioItem item;
}
