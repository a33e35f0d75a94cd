/*
 * On receiving track info, removes dialog 3, fills the activity's track fields from the item and
 * the info, and shows dialog 2. Artist, album and year are blanked when info is null.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_f1081c9d85$17 implements TrackInfoListener {
	final Audioplayer_1610735277_f1081c9d85 activity;
	final AudioItem item;

	Audioplayer_1610735277_f1081c9d85$17(final Audioplayer_1610735277_f1081c9d85 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audioplayer_1610735277_f1081c9d85.access$5300(activity);
		activity.trackTitle = this.item.title;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The comment is cleared whether or not info arrived.
		activity.trackComment = "";
		activity.trackPath = this.item.path;
		Audioplayer_1610735277_f1081c9d85.access$5100(activity);
		// Set only after every field is filled and before dialog 2 is shown.
		activity.trackInfoLoaded = true;
		Audioplayer_1610735277_f1081c9d85.access$5500(activity);
		activity.showDialog(2);
	}
}
