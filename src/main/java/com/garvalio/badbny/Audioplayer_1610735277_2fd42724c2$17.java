/*
 * Fills the activity's info fields from a loaded TrackInfo for one audio item, removes dialog 3
 * and shows dialog 2. A null result leaves artist, album and genre blank, the comment is always
 * cleared, and all fields are set before initDialogItems and showDialog run.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_2fd42724c2$17 implements TrackInfoCallback {
	@Override
	public final void onInfoLoaded(TrackInfo result) {
		outer.removeDialog(3);
		outer.disableScreenLock();
		outer.infoTitle = item.title;
		if (result != null){
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoSource = item.source;
		outer.initDialogItems();
		outer.infoDialogRequested = true;
		outer.setDialogContentView();
		outer.showDialog(2);
	}
	Audioplayer_1610735277_2fd42724c2$17(Audioplayer_1610735277_2fd42724c2 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	final Audioplayer_1610735277_2fd42724c2 outer;
	final AudioItem item;
}
