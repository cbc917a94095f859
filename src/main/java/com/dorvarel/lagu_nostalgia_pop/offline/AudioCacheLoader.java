/*
 * Reads the private cache file named by FILENAME into a fresh map, sized by
 * AudioCacheService.getCacheSize(), and registers the map under that name. This runs on the
 * IntentService worker thread, one request at a time. It then sends a local broadcast of LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the file name and the caller's MERGE_AND_DELETE flag.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "ERROR";
		// The map has no delete listener, so if the file holds more entries than the cache size,
		// the evicted entries' files are deleted and nobody is told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		try (InputStream in = openFileInput(filename))
		{
			map.read(in);
			AudioCacheService.registerMap(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// A read or parse failure leaves result as ERROR and the map unregistered.
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
