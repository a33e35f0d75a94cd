/*
 * Removes dialog 3, fills the activity's track fields from the item alone with artist, album, year
 * and comment blank, then shows dialog 2.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_f1081c9d85$18 implements Runnable {
	final Audioplayer_1610735277_f1081c9d85 activity;
	final AudioItem item;

	Audioplayer_1610735277_f1081c9d85$18(final Audioplayer_1610735277_f1081c9d85 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1610735277_f1081c9d85.access$5300(activity);
		// Unlike the track info listener, this calls access$5500 before the fields are set rather
		// than after.
		Audioplayer_1610735277_f1081c9d85.access$5500(activity);
		activity.trackTitle = this.item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = this.item.path;
		Audioplayer_1610735277_f1081c9d85.access$5100(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
