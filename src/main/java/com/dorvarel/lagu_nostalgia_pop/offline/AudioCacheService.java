/*
 * Keeps an in-memory audio download cache for one named cache file and runs the helper services
 * that load, save, download into and update it. AudioCacheLoader, AudioCacheSaver, FileDownloader
 * and AudioCacheUpdater report back through local broadcasts. Four inner receivers, registered in
 * onCreate, handle those reports, change the current map and send the service's own
 * AudioCache.broadcast events. A static table maps cache filenames to AudioCacheMap instances, so
 * a map can be reached by name alone. saveFilename, loadFilename and currentFilename track which
 * save, load and file are in flight or current. pendingDownloads and activeDownloads decide when
 * the foreground notification is dropped and unsaved changes are written.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.lagu_nostalgia_pop.R;
import com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheMap.AudioCacheDeleteListener;
import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;
import com.dorvarel.lagu_nostalgia_pop.offline.CacheStatusListener.CacheStatusCallback;
import com.dorvarel.lagu_nostalgia_pop.offline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Fixed size argument given to every AudioCacheMap this service constructs.
	 */
	static int getCacheSize()
	{
		return 1024;
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is running, or empty when none; startSaving skips a second
	 * request for the same name and the saver receiver ignores reports for other names.
	 */
	private String saveFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose load is running, or empty; loadCache uses it to skip duplicate
	 * loads and the loader receiver matches CANCELLED and error reports against it.
	 */
	private String loadFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Cache file that the cache field currently belongs to; empty until the first switchFile,
	 * which then merges instead of saving.
	 */
	private String currentFilename = "";
	/**
	 * Cache file to load once the running save settles; each saver outcome loads it and clears it.
	 */
	private String pendingFilename = "";
	/**
	 * Value of saveStartTime taken over when a SAVED report arrives; compared against
	 * lastChangeTime by hasChangedSinceSave.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Wall-clock time of the last state change or merge in the current cache, set by
	 * statusListener and by the loader receiver.
	 */
	private long lastChangeTime;
	LocalBroadcastManager broadcastManager;
	private CacheStatusCallback listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads this service started or saw start; set back to null when emptied, so
	 * isPending must check for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per queued download and lowered once per finished, cancelled or failed pending
	 * download; reaching zero triggers a save and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Every call raises the counter, and all calls use the same notification id, so repeated calls
	 * replace one notification rather than stacking them.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static, so it is shared by every instance and outlives the service; created lazily by the
	 * first registerMap with a non-empty name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry for filename; a null or empty filename is ignored entirely.
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name or before anything was ever registered.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		else
			return null;
	}

	/**
	 * Stores notfound_<filename> = true in the private "AudioCacheService" preferences; loadFile
	 * reads the same key and stops requesting that file. apply() commits asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Turns results of deletions done by an AudioCacheMap into a DELETED broadcast, or an ERROR
	 * broadcast with a formatted message; attached to every map this service adopts.
	 */
	private AudioCacheDeleteListener deleteListener = new AudioCacheDeleteListener()
	{
		@Override
		public void onFileDeleted(String key, String filePath, boolean success)
		{
			if (success)
				broadcastDeleted(key, filePath);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Map created with the instance; onCreate replaces it if it is null or AudioCacheMap.EMPTY and
	 * only then attaches statusListener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteListener);

	/**
	 * Every state change in the current map stamps lastChangeTime, which is what makes
	 * hasChangedSinceSave true, then sends STATUS_CHANGE with the state name and key and forwards
	 * to the bound client's callback if one is set.
	 */
	private CacheStatusCallback statusListener = new CacheStatusCallback()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.STATUS", status.name());
			intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	private void startSaving(String filename, AudioCacheMap map)
	{
		// Empty names or a null map do nothing.
		if (filename != null && filename.length() > 0 && map != null)
		{
			// A save already running for this name is not restarted; saveFilename is cleared by
			// any saver outcome.
			if (!filename.equals(saveFilename))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The saver intent carries only the filename, so the map is registered under it
				// first to be reachable by that name.
				AudioCacheService.registerMap(filename, map);
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME", filename);
				saveFilename = filename;
				// Stamped before starting so that the SAVED receiver can set lastSaveTime to the
				// start of this save, not its end.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Always saves the current map, under whichever name is passed.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	/**
	 * Reuses a registered map for filename if there is one, pointing its listeners at this
	 * service. Otherwise a new map is registered and filled in the background by
	 * AudioCacheLoader.
	 */
	private void selectCache(String filename, boolean merge)
	{
		AudioCacheMap map = getMap(filename);

		if (map == null)
		{
			map = new AudioCacheMap(getCacheSize(), deleteListener);
			map.statusListener = statusListener;
			// Entries gathered in the old map are copied into the fresh one before it replaces
			// cache.
			if (merge && cache != null)
				map.mergeFrom(cache);
			cache = map;
			registerMap(filename, cache);
			// Fills the new map in the background; the LOADED report then calls selectCache again,
			// which finds this registered map and takes the else branch.
			loadCache(filename);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;

			// The map != cache check avoids merging a map into itself when selectCache runs again
			// for the already current map.
			if (merge && cache != null && map != cache)
				map.mergeFrom(cache);

			cache = map;
		}

		currentFilename = filename;
	}

	/**
	 * Empty names are ignored, and a load already running for the same name is not restarted until
	 * loadFilename is cleared by a loader report.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME", filename);
				loadFilename = filename;
				startService(intent);

				// Starting the load directly satisfies a deferred request for the same file, so it
				// is dropped.
				if (filename.equals(pendingFilename))
					pendingFilename = "";
			}
		}
	}

	/**
	 * Every outcome is ignored unless it names the file in saveFilename; each accepted outcome
	 * clears saveFilename so another save can start, then runs any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");

				// Example: a save starts at 1000, a status change lands at 1500 and SAVED arrives
				// at 2000; lastSaveTime becomes 1000, 1500 > 1000 still holds, so the next
				// saveIfChanged saves again.
				if (filename != null && filename.equals(saveFilename))
				{
					// Only changes made before the save started count as saved.
					lastSaveTime = saveStartTime;

					Intent bcIntent = new Intent();
					bcIntent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.SAVED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bcIntent);
					saveFilename = "";

					// A load deferred while saving runs now that the save is over.
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");

				if (filename != null && filename.equals(saveFilename))
				{
					// lastSaveTime is left as it was, so changes made before this save still count
					// as unsaved.
					broadcastCancelled(filename);
					saveFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");

				if (filename != null && filename.equals(saveFilename))
				{
					// Sends the generic error with an empty FILE; as with a cancel, changes still
					// count as unsaved.
					broadcastError();
					saveFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public final void switchFile(String filename)
	{
		// Empty names do nothing.
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				// Switching to the file that is already current does nothing.
				if (filename.equals(currentFilename))
					return;	// Already loaded, noop
				// With no current file yet, entries collected so far are merged into the first
				// file's map and nothing is saved.
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					selectCache(filename, true);
					return;
				}
				// The outgoing map is registered under its own name and saved before cache is
				// replaced, so its data is written even after the switch.
				registerMap(currentFilename, cache);
				saveCache(currentFilename);
			}

			// No merge here, so the new file's map keeps only its own entries; a null cache also
			// lands here directly.
			selectCache(filename, false);
		}
	}

	public final void loadFile(String filename)
	{
		if (filename.length() > 0)
		{
			// Files already reported as missing are not requested again
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename, false);

			// The current file is never merged into itself.
			if (!notFound && !filename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME", filename);
				// MERGE_AND_DELETE marks this load so the loader receiver merges it into the
				// current cache instead of switching to it.
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Handles loader reports; plain loads only count for the current file or the load in
	 * loadFilename, and merge-and-delete loads fold another file into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");

				if (filename == null || filename.length() <= 0)
					return;

				// Set only by loads started from loadFile.
				boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete)
				{
					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
					{
						// The loaded map is looked up by its filename; if none is registered, the
						// report has no effect.
						AudioCacheMap map = getMap(filename);

						if (map != null)
						{
							map.deleteListener = deleteListener;
							map.statusListener = statusListener;
							// The current entries go into the loaded map, that map becomes cache
							// and is registered under the current name, so both files' entries now
							// belong to the current file.
							if (map != cache && cache != null)
								map.mergeFrom(cache);
							cache = map;
							registerMap(currentFilename, cache);

							// Resolves the name inside the app's private files directory; the
							// merged-away cache file is deleted in the background and the result
							// is ignored.
							File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();

							if (file.exists())
							{
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback()
								{
									@Override
									public void onResult(boolean result)
									{
										// Do nothing
									}
								});
								deleteTask.execute(filePath);
							}

							// Marks the file as not found so that loadFile will not request it
							// again after its contents were merged and its file deleted.
							markNotFound(AudioCacheService.this, filename);

							if (filename != null && filename.length() > 0)
							{
								// Only the current name keeps pointing at the merged map.
								if (cacheMaps != null)
									cacheMaps.remove(filename);
							}

							// Stamped so that the merged content counts as changed and is written
							// by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				}
				else if (filename.equals(currentFilename))
				{
					// Usually finds the map registered by the earlier selectCache; if cache
					// already is that map, no merge happens.
					selectCache(filename, true);

					if (filename.equals(pendingFilename))
						pendingFilename = "";

					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadFilename = "";
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");

				if (filename != null && filename.equals(loadFilename))
				{
					broadcastCancelled(filename);
					loadFilename = "";
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.MERGE_AND_DELETE", false);

				// A missing file during a merge load is only recorded as not found; nothing is
				// broadcast.
				if (mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadFilename))
				{
					broadcastError();
					loadFilename = "";
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are silent; only the tracked plain load reports an
				// error.
				if (!mergeAndDelete && filename != null && filename.equals(loadFilename))
				{
					broadcastError();
					loadFilename = "";
				}
			}
		}
	}

	/**
	 * Handles reports from AudioCacheUpdater, which startUpdater sends downloads that belong to a
	 * cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.KEY");

				if (key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY", false);

					// Autoplay is fired here for downloads that passed through the updater; a
					// cancelled PendingIntent is ignored.
					if (autoplay)
					{
						PendingIntent pIntent = intent.getParcelableExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY_INTENT");
						if (pIntent != null)
						{
							try
							{
								pIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Do nothing
							}
						}
					}

					// Only downloads tracked as pending count down; others are just rebroadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, filePath);

						// Example: two queued downloads make activeDownloads 2; the first report
						// brings it to 1 and the service stays in the foreground; the second
						// brings it to 0, saves if changed and removes the notification.
						--activeDownloads;

						// Clamped to zero so that surplus reports cannot leave a negative count
						// for later downloads.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, filePath);
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.KEY");

				if (key != null && key.length() > 0)
				{
					// Cancelled updater work only releases the pending slot and counter; nothing
					// is broadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.KEY");

				if (key != null && key.length() > 0)
				{
					// Failed updater work is handled like a cancel: the slot and counter are
					// released and nothing is broadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * FileDownloader reports carry the cache filename that was current when the download started;
	 * isCurrentCache is true only if that file is still current.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

			if ("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");

				if (key != null && key.length() > 0)
				{
					// A download for another cache file still updates the current map when that
					// map holds the same key.
					if (isCurrentCache || cache.hasEntry(key))
					{
						final String filePath = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH");

						cache.setState(key, CacheState.DOWNLOADING);
						// Marks the key pending without raising activeDownloads; only download()
						// raises the counter.
						addPendingDownload(key);

						Intent bcIntent = new Intent();
						bcIntent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.DOWNLOADING");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI", key);
						bcIntent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
			}

			if ("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");

				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || cache.hasEntry(key))
					{
						final String filePath = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH");

						// Setting the flag is what makes isDownloaded report true; deleteCache
						// clears it again.
						cache.setFlag(key, true);
						cache.setState(key, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent pIntent = intent.getParcelableExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY_INTENT");
							if (pIntent != null)
							{
								try
								{
									pIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Do nothing
								}
							}
						}

						// Computed before the key is removed below, since removal would make
						// isPending false.
						boolean pendingService = (isCurrentCache || isPending(key));

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, filePath);

						if (pendingService)
						{
							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download for another cache file is also passed to AudioCacheUpdater, even
					// when the current map was updated above.
					if (!isCurrentCache)
					{
						final String filePath = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH");

						startUpdater(filename, key, filePath, intent);
					}
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");

				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || cache.hasEntry(key))
					{
						// Both sizes default to 0 when absent and are cast to int for setProgress,
						// so values beyond the int range wrap.
						long progressBytes = intent.getLongExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH");
						String name = "";

						// Shows only the last path segment, e.g. "/dir/song.mp3" becomes
						// "song.mp3"; a backslash is only tried when no '/' exists.
						if (filePath != null)
						{
							name = filePath;
							int slash = name.lastIndexOf('/');
							if (slash < 0)
								slash = name.lastIndexOf('\\');
							if (slash >= 0)
								name = name.substring(slash + 1);
						}

						Notification notification = getNotificationBuilder().setContentText(name)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();

						// Same id as the foreground notification, so the progress replaces it in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}

				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");

				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || cache.hasEntry(key))
					{
						// The state change reaches statusListener and so marks the cache as
						// changed.
						cache.setState(key, CacheState.CANCELLED);

						if (isCurrentCache || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");

				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || cache.hasEntry(key))
					{
						cache.setState(key, CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.ERROR_MESSAGE");

						// A message from the downloader goes out with the key; otherwise the
						// generic error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.ERROR");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.ERROR_MESSAGE", errorMessage);
							bcIntent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILE", key);
							broadcastManager.sendBroadcast(bcIntent);
						}
						else
							broadcastError();

						if (isCurrentCache || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// Hands a download that belongs to another cache file over to AudioCacheUpdater
	private void startUpdater(String cacheFilename, String key, String filePath, Intent source)
	{
		// All three values must be non-empty; otherwise nothing is started.
		if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
				&& filePath != null && !filePath.isEmpty())
		{
			Intent intent = new Intent("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			// All extras of the downloader report, autoplay ones included, are copied first and
			// then the three named extras are set on top.
			if (source != null)
				intent.putExtras(source.getExtras());
			intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.KEY", key);
			intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.PATH", filePath);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * FROM_URI carries the cache key and TO_PATH the local file path, as in the other per-item
	 * broadcasts.
	 */
	final void broadcastDownloaded(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI", key);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a plain load of the current file or after a merge load.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI", key);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shares the ERROR action with broadcastError; here FILE holds the key and a message is
	 * included.
	 */
	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty FILE and no message mark an error not tied to one item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download() when the file is already present and no new download is needed.
	 */
	private void broadcastAlreadyInCache(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI", key);
		intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Compares wall-clock times, so a change made in the same millisecond as the start of the save
	 * does not count as a change.
	 */
	private boolean hasChangedSinceSave()
	{
		// Both start at 0, so a fresh service reports no change until the first status change or
		// merge stamps lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public void setStatusCallback(CacheStatusCallback callback)
	{
		// Only one callback is held; a later call replaces it and null stops forwarding.
		listener = callback;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any receiver is registered and before statusListener can broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" matches the one used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getCacheSize(), deleteListener);
		// The field initializer does not set statusListener, so it is attached here.
		cache.statusListener = statusListener;
		// Each null check keeps a receiver from being registered twice.
		if (downloaderReceiver == null)
		{
			IntentFilter fdfilter = new IntentFilter("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.DOWNLOADED");
			fdfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.DOWNLOADING");
			fdfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.PROGRESS");
			fdfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.CANCELLED");
			fdfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.broadcast.ERROR");
			fdfilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, fdfilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter sfilter = new IntentFilter("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheSaver.broadcast.SAVED");
			sfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheSaver.broadcast.CANCELLED");
			sfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheSaver.broadcast.ERROR");
			sfilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, sfilter);
				// The same filename can then be saved again without being taken for a save already
				// running.
				saveFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter lfilter = new IntentFilter("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.LOADED");
			lfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			lfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.CANCELLED");
			lfilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheLoader.broadcast.ERROR");
			lfilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, lfilter);
				loadFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter ufilter = new IntentFilter("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.broadcast.SAVED");
			ufilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.broadcast.CANCELLED");
			ufilter.addAction("com.dorvarel.lagu_nostalgia_pop.offline.AudioCacheUpdater.broadcast.ERROR");
			ufilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, ufilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first so that no late report acts on a service being torn down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cache is still set, because saveCache saves that map.
		saveIfChanged();

		// The map can stay in the static table after the service is gone, so its callbacks into
		// this service are detached.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Saves under currentFilename only if the cache has changed since the start of the last save
	 * that a SAVED broadcast settled.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			saveCache(currentFilename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.START"))
		{
			// do nothing
		}
		else if (action.equals("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");
			// A missing or empty filename falls back to the current file.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
			// settled save.
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		}
		else if (action.equals("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			loadCache(filename);
		}
		else if (action.equals("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later clients.
		return true;
	}

	/**
	 * Plain download with no forced download, no autoplay and no PendingIntent.
	 */
	public final boolean download(String url)
	{
		return download(url, false, false, null);
	}

	/**
	 * Built once and reused; text and progress set on it carry over into later builds unless
	 * reset.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Starts a download of url into the current cache unless one is already pending for it. The
	 * foreground notification is posted and activeDownloads raised only when the downloader is
	 * started, so the early returns for an existing file or an offline network leave both alone.
	 * Returns true when the file is already cached or a download was queued, and false when the
	 * cache is null, url is empty or the network is offline.
	 */
	public final boolean download(String url, boolean forceDownload, boolean autoplay, PendingIntent pIntent)
	{
		// A key already pending returns true before any other checks, so the same url is never
		// queued twice.
		if (isPending(url))
			return true;
		{
			if (cache != null && url != null && url.length() > 0)
			{
				// forceDownload skips this shortcut; a key flagged as downloaded whose file is
				// gone falls through and is downloaded again.
				if (!forceDownload && cache.isDownloaded(url))
				{
					final String filePath = cache.getFilePath(url);
					File outFile = new File(filePath);

					if (outFile.exists())
					{
						cache.setState(url, CacheState.READY);
						broadcastAlreadyInCache(url, filePath);
						return true;
					}
				}

				if (NetworkUtil.isOnline())
				{
					cache.setState(url, CacheState.QUEUED);

					File downloadDir = new File(cache.getDirectory());
					// Creates the cache directory if it is missing; the result is not checked.
					downloadDir.mkdirs();

					// A new path is stored in the entry first, and TO_PATH is read back from the
					// cache.
					String filePath = cache.newFilePath(url);
					cache.setPath(url, filePath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI", url);
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TO_PATH", cache.getFilePath(url));
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY", autoplay);
					// Tags the download with the current file so that the receiver can tell
					// whether the cache was switched while it ran.
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TIMESTAMP", System.currentTimeMillis());

					if (pIntent != null)
						intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUTOPLAY_INTENT", pIntent);
					// The downloader always gets OVERWRITE false; forceDownload only bypasses the
					// already-cached check above.
					intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.OVERWRITE", false);

					// An HTML page is not an acceptable MIME type
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					// Clears text left by earlier progress updates on the shared builder.
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();

					// Raises activeDownloads once for this download, matching the single decrement
					// its completion, cancel or error causes.
					startForegroundNotification(notification);
					startService(intent);
					addPendingDownload(url);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Safe for a null set or null key; both give false.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}


	/**
	 * The set is recreated on demand after being nulled when it emptied.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Like the accessors below, falls back to an empty or false result when cache is null, as it
	 * is after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getDirectory() : "";
	}

	public final void setEntryValue(String key, int value)
	{
		if (cache != null)
			cache.setValue(key, value);
	}

	public final void setEntryValueState(String key, int value, CacheState state)
	{
		if (cache != null)
			cache.setValueState(key, value, state);
	}

	public final void setEntryState(String key, CacheState state)
	{
		if (cache != null)
			cache.setState(key, state);
	}

	public final void setEntryFlag(String key, boolean flag)
	{
		if (cache != null)
			cache.setFlag(key, flag);
	}

	/**
	 * Delete the cached file corresponding to a given key in the background
	 * and mark the entry as no longer downloaded.
	 * 
	 * @param filename A key specifying the cached file to delete
	 * @return true if the key has a downloaded file, false otherwise
	 */
	public final boolean deleteCache(final String filename)
	{
		if (cache != null && filename != null && filename.length() > 0)
		{
			if (cache.isDownloaded(filename))
			{
				final String path = cache.getFilePath(filename);

				if (path != null && path.length() > 0)
				{
					File outFile = new File(path);

					// The flag and state change only after the background delete reports success;
					// a failure sends an ERROR with a formatted message.
					if (outFile.exists())
					{
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback()
						{
							@Override
							public void onResult(boolean result)
							{
								if (result)
								{
									cache.setFlag(filename, false);
									cache.setState(filename, CacheState.READY);
									broadcastDeleted(filename, path);
								}
								else
									broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						cache.setFlag(filename, false);
						cache.setState(filename, CacheState.READY);
					}
				}

				// True means a downloaded entry was found, not that the file was already deleted.
				return true;
			}
		}

		return false;
	}

	public final boolean isDownloaded(String key)
	{
		return (cache != null) ? cache.isDownloaded(key) : false;
	}

	public final boolean hasEntry(String key)
	{
		return (cache != null) ? cache.hasEntry(key) : false;
	}

	public final String getEntryName(String key)
	{
		return (cache != null) ? cache.getEntryName(key) : "";
	}

	public final String getFilePath(String key)
	{
		return (cache != null) ? cache.getFilePath(key) : "";
	}

	public final CacheItem getCacheItem(String key)
	{
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	public final void cancelDownload(String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			CacheState state = cache.getState(key);
			// Only queued or running downloads are cancelled; the downloader's CANCELLED report
			// then sets the state and releases the counter.
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Context context = getApplicationContext();
				Intent intent = new Intent("com.dorvarel.lagu_nostalgia_pop.offline.FileDownloader.action.CANCEL", null,
						context,
						FileDownloader.class);
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.FROM_URI", key);
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dorvarel.lagu_nostalgia_pop.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}
}
