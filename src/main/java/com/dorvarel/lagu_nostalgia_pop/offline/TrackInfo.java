package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * What the cache knows of a track: whether it is downloaded, and its file.
 */
final class TrackInfo
{
	final boolean downloaded;
	/**
	 * Given even when the track is not downloaded: the path the cache holds for it.
	 */
	final String filePath;

	TrackInfo(boolean downloaded, String filePath)
	{
		this.downloaded = downloaded;
		this.filePath = filePath;
	}
}
