package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * Fills the track fields from metadata and shows dialog 2.
 */
final class Audioplayer$17 implements MetadataListener {
	
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$17(Audioplayer outerclass, AudioItem audioitem) {
		this$0 = outerclass;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metdata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);

		Audioplayer.access$5300(this$0);

		this$0.trackTitle = val$item.title;

		if (metdata != null) {
			this$0.trackArtist = metdata.artist;
			this$0.trackAlbum = metdata.album;
			this$0.trackGenre = metdata.genre;
		}

		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}

		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;

		Audioplayer.access$5100(this$0);

		this$0.trackInfoShown = true;
		Audioplayer.access$5500(this$0);
		this$0.showDialog(2);
	}
}
