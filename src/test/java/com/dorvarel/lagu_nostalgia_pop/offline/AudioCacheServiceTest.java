/*
 * Tests the cache service through the methods a bound client calls, and tests its entry map on its
 * own. Each service test works on the service bound in CacheTestBase and uses the song server to
 * put real files behind URLs. It then runs the ServiceHost until a recorded local broadcast shows
 * the service has acted. The map test uses a map of two entries and a listener that records each
 * deletion, then checks eviction, merging and file naming.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends CacheTestBase
{
	@Test
	public void boundClientQueriesAndSetsEntries() throws Exception
	{
		List<String> heard = new ArrayList<String>();
		// Each status report is recorded as "key STATUS". The final check expects exactly two
		// reports, QUEUED and DOWNLOADED, from the five setter calls below.
		service.setStatusCallback((key, status) -> heard.add(key + " " + status));
		String url = "http://127.0.0.1/songs/senja.wav";
		// An unknown key has no entry, yet getCacheItem still answers with an item in state READY.
		assertFalse(service.hasEntry(url));
		assertEquals(CacheState.READY, service.getCacheItem(url).state);

		service.setEntryState(url, CacheState.QUEUED);
		service.setEntryValue(url, 7);
		service.setEntryFlag(url, true);
		service.setEntryValueState(url, 9, CacheState.DOWNLOADED);
		service.setEntryState(url, CacheState.DOWNLOADED);
		// runUntil keeps the host working until the broadcast is recorded, so the checks below see
		// the settled cache.
		host.runUntil(() -> last("AudioCache.broadcast.STATUS_CHANGE") != null);

		assertTrue(service.hasEntry(url));
		assertTrue(service.isDownloaded(url));
		assertEquals("senja.wav", service.getEntryName(url));
		// Only states and values were set and no file was downloaded, so the path is the empty
		// string even though the entry counts as downloaded.
		assertEquals("", service.getFilePath(url));
		// setEntryValueState replaced the value 7 set just before with 9.
		assertEquals(9, service.getCacheItem(url).value);
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertTrue(service.getCacheDirectory().endsWith("lagu_nostalgia_pop"));
		assertEquals(Arrays.asList(url + " QUEUED", url + " DOWNLOADED"), heard);
		assertEquals("DOWNLOADED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void deleteRemovesTheDownloadedSong() throws Exception
	{
		String url = song("senja.wav", 100);
		download(url);
		String path = service.getFilePath(url);

		// The delete is asked for by a started-service intent carrying the song URL, not by
		// calling deleteCache.
		app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
		host.runUntil(() -> last("AudioCache.broadcast.DELETED") != null);

		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(url));
		assertEquals(CacheState.READY, service.getCacheItem(url).state);
		assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
		// Once the song is gone, a direct deleteCache answers false.
		assertFalse("not downloaded", service.deleteCache(url));
	}

	@Test
	public void deleteWorksOffline() throws Exception
	{
		String url = song("senja.wav", 100);
		download(url);
		String path = service.getFilePath(url);
		// Clearing the active network on the shadow makes the device look offline, and the delete
		// below must still remove the file.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertTrue(service.deleteCache(url));
		host.runUntil(() -> last("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
	}

	@Test
	public void theCachePastItsSizeDropsTheLeastRecentlyUsedSong() throws Exception
	{
		String oldest = song("senja.wav", 100);
		download(oldest);
		String path = service.getFilePath(oldest);
		// Fills the cache to exactly its size, the song plus getCacheSize() - 1 other entries, so
		// nothing is dropped yet.
		for (int i = 1; i < AudioCacheService.getCacheSize(); i++)
			service.setEntryState("http://127.0.0.1/" + i, CacheState.READY);
		assertTrue(service.hasEntry(oldest));

		// One entry past the size drops the least recently used entry, the song, and the DELETED
		// broadcast names its former path.
		service.setEntryState("http://127.0.0.1/last", CacheState.READY);
		host.runUntil(() -> last("AudioCache.broadcast.DELETED") != null);

		assertFalse(service.hasEntry(oldest));
		assertFalse(new File(path).exists());
		assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void mapRules() throws Exception
	{
		List<String> deleted = new ArrayList<String>();
		// A map of two entries whose listener records "key success" for each deletion it reports.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File file = new File(songs.getRoot(), "a.wav");
		assertTrue(file.createNewFile());
		map.setPath("a", file.getPath());
		map.setFlag("a", true);
		map.setState("b", CacheState.READY);
		// Reading a's state counts as a use, so b becomes least recently used and c pushes out b,
		// not a.
		map.getState("a");
		map.setState("c", CacheState.READY);
		assertEquals("the least recently used entry goes", Arrays.asList(true, false, true), Arrays.asList(map.hasEntry("a"), map.hasEntry("b"), map.hasEntry("c")));
		// Dropping b, which has no file, reports nothing to the listener.
		assertTrue(deleted.isEmpty());
		// Now a is the oldest use, so d pushes it out; the listener reports success and a's file
		// is gone from disk.
		map.setState("d", CacheState.READY);
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(file.exists());

		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setValue("c", 5);
		other.setValue("e", 6);
		map.setValue("c", 1);
		// Merging adds keys the map lacks and leaves its own values alone, so c keeps 1 while e
		// comes in with 6.
		map.mergeFrom(other);
		assertEquals("existing entries are kept", 1, map.getItem("c").value);
		assertEquals(6, map.getItem("e").value);

		// The file name is the URL's last path segment without its query.
		String first = map.newFilePath("http://127.0.0.1/x/song.wav?v=1");
		assertEquals("song.wav", new File(first).getName());
		map.setPath("f", first);
		// The same name from another URL gets a new path, because entry f already holds the first
		// one.
		String second = map.newFilePath("http://127.0.0.1/y/song.wav");
		assertNotEquals(first, second);
		new File(second).getParentFile().mkdirs();
		assertTrue(new File(second).createNewFile());
		String third = map.newFilePath("http://127.0.0.1/y/song.wav");
		// A path that no entry holds is still avoided once a file exists there, so the third path
		// differs from both.
		assertFalse(third.equals(first) || third.equals(second));
	}
}
