package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * Track info callback for one audio item.
 */
final class Audioplayer$16 implements TrackInfoLoader.DataListener {
	
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$16(Audioplayer outerclass, AudioItem audioitem) {
		this$0 = outerclass;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Audioplayer.access$3300(this$0, val$item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 store the message; other errors are ignored.
		if (code == -3 || code == -1) {
			this$0.errorMessage = message;
		}
	}

}
