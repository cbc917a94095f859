/*
 * Before each test, registers a recorder for the cache broadcasts, binds the cache service in a
 * fresh ServiceHost and starts a song server on a temporary folder. The recorder comes first, so
 * broadcasts sent while the service starts are captured too. Tests then use song to place a file
 * and get its URL, and download to fetch it through the service. last finds the newest broadcast
 * of an action, and readCacheFile loads a saved file into a separate map. The server is closed
 * after each test.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cache service as a bound client sees it, with the host that runs the services it starts, a
 * song server on 127.0.0.1 and a record of the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheTestBase
{
	/**
	 * Prefix of every action and extra name the tests build; names are compared in full.
	 */
	static final String P = "com.dorvarel.lagu_nostalgia_pop.offline.";

	@Rule
	public TemporaryFolder songs = new TemporaryFolder();

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceHost host = new ServiceHost();
	/**
	 * A CopyOnWriteArrayList lets last walk the list while new broadcasts are being added.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	AudioCacheService service;
	SongServer server;

	@Before
	@SuppressWarnings("unchecked")
	public void bind() throws IOException
	{
		IntentFilter filter = new IntentFilter();
		// Only these actions are recorded, so last returns null for any other.
		for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		record(filter, broadcasts);
		// The binder from onBind hands back the service object itself, so tests call its methods
		// directly.
		service = ((ServiceBinder<AudioCacheService>)host.get(AudioCacheService.class).onBind(new Intent())).getService();
		// Port 0 here; tests get addresses only from server.url, never by building them.
		server = new SongServer(0, songs.getRoot());
	}

	@After
	public void closeServer()
	{
		server.close();
	}

	/**
	 * Adds each local broadcast that filter matches (with category DEFAULT) to list.
	 */
	static void record(IntentFilter filter, final List<Intent> list)
	{
		// An IntentFilter matches only intents whose categories it lists, so DEFAULT is added for
		// broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				list.add(intent);
			}
		}, filter);
	}

	/**
	 * A song of size bytes on the song server; its URL.
	 */
	String song(String name, int size) throws IOException
	{
		byte[] bytes = new byte[size];
		// Byte i holds i modulo 256, so a 100-byte song holds 0 to 99, and any two songs of one
		// size have the same bytes.
		for (int i = 0; i < size; i++)
			bytes[i] = (byte)i;
		Files.write(new File(songs.getRoot(), name).toPath(), bytes);
		return server.url(name);
	}

	void download(String url) throws Exception
	{
		assertTrue(service.download(url));
		// The song is downloaded only after download returns, so the helper runs the host until
		// the cache reports it.
		host.runUntil(() -> service.isDownloaded(url));
	}

	Intent last(String action)
	{
		// Walks from the end so the newest broadcast of that action wins; null when none was
		// recorded.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().equals(P + action))
				return broadcasts.get(i);
		return null;
	}

	AudioCacheMap readCacheFile(String filename) throws IOException
	{
		// A fresh map lets a test check the file's contents apart from the live cache.
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = new FileInputStream(app.getFileStreamPath(filename)))
		{
			map.read(in);
		}
		return map;
	}
}
