package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * Shows dialog 2 with only the title and location, leaving the other fields empty.
 */
final class Audioplayer$18 implements Runnable {
	
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$18(Audioplayer outerclass, AudioItem audioitem) {
		this$0 = outerclass;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		Audioplayer.access$5300(this$0);
		Audioplayer.access$5500(this$0);

		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;

		Audioplayer.access$5100(this$0);

		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
