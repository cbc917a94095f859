/*
 * Handles only the SET_DOWNLOADED action, on the worker thread while the service is in the
 * foreground. It takes the map registered under AUDIO_CACHE_FILENAME, or reads that file into a
 * fresh map when none is registered. It marks KEY downloaded at PATH with state DOWNLOADED and
 * writes the map back to the same file. It then broadcasts SAVED or ERROR, passing on the key, the
 * path and the autoplay extras.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is then written.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getMap(filename);
			// A registered map is changed in place, so its status listener hears the DOWNLOADED
			// change. A map read here has no listeners and is dropped after writing. A missing
			// file throws FileNotFoundException, which is caught as an IOException and reported as
			// ERROR.
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				try (InputStream in = openFileInput(filename))
				{
					map.read(in);
				}
			}
			// setFlag creates the entry if the key is missing, so the download is recorded even
			// when its entry was evicted in the meantime.
			map.setFlag(key, true);
			map.setPath(key, path);
			map.setState(key, CacheState.DOWNLOADED);
			AudioCacheSaver.writeFile(this, filename, map);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.KEY", key);
		broadcast.putExtra(PREFIX + "extra.PATH", path);
		broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		// The cast selects putExtra(String, Parcelable), and a missing extra is passed on as null.
		broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
