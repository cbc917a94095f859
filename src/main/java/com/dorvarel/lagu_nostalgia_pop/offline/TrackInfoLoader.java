package com.dorvarel.lagu_nostalgia_pop.offline;

import java.io.File;

/**
 * Finds the TrackInfo of a track off the main thread and answers on that thread.
 */
final class TrackInfoLoader implements Runnable
{
	/**
	 * When no info can be had, onError tells why (-1: the track has no location, -3: the cache
	 * can't be asked), then onTrackInfo(null) ends the request.
	 */
	interface DataListener
	{
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String message, int code);
	}

	private final AudioCacheService cache;
	private final AudioItem item;
	private final DataListener listener;

	TrackInfoLoader(AudioCacheService cache, AudioItem item, DataListener listener)
	{
		this.cache = cache;
		this.item = item;
		this.listener = listener;
	}

	void start()
	{
		// Each request gets its own thread, and nothing joins or stops it.
		new Thread(this, "TrackInfoLoader").start();
	}

	@Override
	public void run()
	{
		// Checked before the cache, so a track with no location reports -1 even when no cache is
		// connected.
		if (item.location == null || item.location.isEmpty())
		{
			listener.onError("The track has no location", -1);
			listener.onTrackInfo(null);
		}
		else if (cache == null)
		{
			listener.onError("The song cache is not connected", -3);
			listener.onTrackInfo(null);
		}
		else
		{
			CacheItem cached = cache.getCacheItem(item.location);
			// An entry marked downloaded counts as downloaded only while its file is still on
			// disk.
			boolean downloaded = cached.downloaded && new File(cached.filePath).exists();
			listener.onTrackInfo(new TrackInfo(downloaded, cached.filePath));
		}
	}
}
