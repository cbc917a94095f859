package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * One entry of an AudioCacheMap: a downloaded, or downloadable, song.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Start as empty strings rather than null.
	 */
	public String name = "";
	public String filePath = "";
	public boolean downloaded;
	public int value;
	public CacheState state = CacheState.READY;

	/**
	 * Stands for no entry.
	 */
	public static CacheItem empty()
	{
		// A new item on each call, so changing it alters no entry.
		return new CacheItem();
	}

	/**
	 * Strings are immutable and the rest are values, so the copy shares nothing changeable.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.name = name;
		item.filePath = filePath;
		item.downloaded = downloaded;
		item.value = value;
		item.state = state;
		return item;
	}
}
