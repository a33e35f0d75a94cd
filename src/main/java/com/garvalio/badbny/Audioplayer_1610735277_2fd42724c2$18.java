/*
 * Shows the info dialog for one audio item without lookup data: it replaces dialog 3 with dialog
 * 2, keeps only the title and source, and blanks the rest. Here setDialogContentView runs before
 * the fields are set.
 */
package com.garvalio.badbny;

// Create runnable for posting
final class Audioplayer_1610735277_2fd42724c2$18 implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.disableScreenLock();
		outer.setDialogContentView();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoSource = item.source;
		outer.initDialogItems();
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}
	Audioplayer_1610735277_2fd42724c2$18(Audioplayer_1610735277_2fd42724c2 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
	final Audioplayer_1610735277_2fd42724c2 outer;
	final AudioItem item;
}
