package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * Hears the tags read from a downloaded track, on the main thread.
 */
interface MetadataListener
{
	/**
	 * metadata is null when the file has no tags.
	 */
	void onMetadata(TrackMetadata metadata);
}
