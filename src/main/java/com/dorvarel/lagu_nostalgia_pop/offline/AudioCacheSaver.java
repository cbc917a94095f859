package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. It is
 * started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * The loader and the updater build their action and extra names from this prefix.
	 */
	static final String PREFIX = "com.dorvarel.lagu_nostalgia_pop.offline.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a service that writes a cache file in the foreground.
	 */
	static Notification foregroundNotification(Context context)
	{
		// audio_cache is the notification channel id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	/**
	 * Writes map to the app's private file filename.
	 */
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces whatever the file held before.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Once per service instance, before its first intent; the notification stays until
		// onDestroy, after the queue runs empty.
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		try
		{
			// No map registered under this name gives ERROR and leaves the file as it was.
			if (map != null)
			{
				writeFile(this, filename, map);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// true removes the notification as well.
		stopForeground(true);
		super.onDestroy();
	}
}
