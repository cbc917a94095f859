/*
 * Tests how the cache service saves its entries to private JSON files, switches between them and
 * loads them back. Requests come either as started-service intents naming a file, or through the
 * bound service's switchFile and loadFile. Each test waits for the matching SAVED or LOADED
 * broadcast before it reads the file with readCacheFile. writeCacheFile prepares a file holding
 * one downloaded entry of value 3, so a loaded entry can be told apart from the live cache.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;

public class CacheFilesTest extends CacheTestBase
{
	private void writeCacheFile(String filename, String key) throws IOException
	{
		// A separate map of ten entries whose write output is in the same form the service reads.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setValueState(key, 3, CacheState.DOWNLOADED);
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	private Intent action(String name, String filename)
	{
		return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", filename);
	}

	@Test
	public void saveCacheWritesTheCacheOnlyIfChanged() throws Exception
	{
		service.setEntryState("http://127.0.0.1/a.wav", CacheState.QUEUED);
		app.startService(action("SAVE_CACHE", "saved.json"));
		host.runUntil(() -> last("AudioCache.broadcast.SAVED") != null);
		assertEquals("saved.json", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(CacheState.QUEUED, readCacheFile("saved.json").getState("http://127.0.0.1/a.wav"));

		// With the file deleted, a second save that did write would recreate it. Nothing changed
		// since the last save, so with ONLY_IF_CHANGED no saver is started and the file stays
		// gone.
		assertTrue(app.getFileStreamPath("saved.json").delete());
		app.startService(action("SAVE_CACHE", "saved.json").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.deliver();
		assertNull("no saver started", shadowOf(app).peekNextStartedService());
		assertFalse(app.getFileStreamPath("saved.json").exists());
	}

	@Test
	public void switchAndLoadBringTheSavedCacheBack() throws Exception
	{
		writeCacheFile("one.json", "http://127.0.0.1/one.wav");
		service.setEntryValue("http://127.0.0.1/early.wav", 2);
		// Switching to one.json brings in its entry while keeping early.wav, which was set before
		// any file was chosen.
		service.switchFile("one.json");
		host.runUntil(() -> last("AudioCache.broadcast.LOADED") != null);
		assertEquals(3, service.getCacheItem("http://127.0.0.1/one.wav").value);
		assertEquals("entries gathered before the first file are kept", 2, service.getCacheItem("http://127.0.0.1/early.wav").value);

		broadcasts.clear();
		service.setEntryValue("http://127.0.0.1/one.wav", 4);
		// An empty file name loads the current file, one.json, and its value 3 replaces the live
		// value 4.
		app.startService(action("LOAD_CACHE", ""));
		host.runUntil(() -> last("AudioCache.broadcast.LOADED") != null);
		assertEquals("one.json", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals("the file's entries come back", 3, service.getCacheItem("http://127.0.0.1/one.wav").value);

		// Switching saves the current cache under its own name first
		service.setEntryState("http://127.0.0.1/two.wav", CacheState.READY);
		broadcasts.clear();
		// never-saved.json does not exist, so loading it ends in the ERROR broadcast waited on
		// below. After the switch the live cache no longer holds two.wav.
		service.switchFile("never-saved.json");
		// The pause lets the switch get under way before three.wav is set.
		Thread.sleep(5);
		service.setEntryState("http://127.0.0.1/three.wav", CacheState.QUEUED);
		host.runUntil(() -> last("AudioCache.broadcast.SAVED") != null && last("AudioCache.broadcast.ERROR") != null);
		assertEquals("one.json", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(readCacheFile("one.json").hasEntry("http://127.0.0.1/two.wav"));
		assertFalse(service.hasEntry("http://127.0.0.1/two.wav"));

		// The earlier file's save does not count the new file's change as saved
		broadcasts.clear();
		// An empty name saves to the current file, never-saved.json. It must write there because
		// three.wav's change has not been saved yet.
		app.startService(action("SAVE_CACHE", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.runUntil(() -> last("AudioCache.broadcast.SAVED") != null);
		assertTrue(readCacheFile("never-saved.json").hasEntry("http://127.0.0.1/three.wav"));
	}

	@Test
	public void loadFileMergesAndDeletesThatFile() throws Exception
	{
		service.switchFile("current.json");
		service.setEntryValue("http://127.0.0.1/mine.wav", 1);
		writeCacheFile("other.json", "http://127.0.0.1/other.wav");
		service.loadFile("other.json");
		// The wait also covers the deletion of other.json, which loadFile brings about after
		// merging it.
		host.runUntil(() -> last("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("other.json").exists());

		assertEquals(3, service.getCacheItem("http://127.0.0.1/other.wav").value);
		assertEquals(1, service.getCacheItem("http://127.0.0.1/mine.wav").value);
		host.deliver();
		// deliver first handles any pending starts, so a null peek shows that a second loadFile of
		// the same name starts nothing.
		service.loadFile("other.json");
		assertNull("never asked for again", shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception
	{
		service.switchFile("first.json");
		String url = song("senja.wav", 100);
		// The download begins while first.json is current, and the switch below comes before it
		// finishes.
		assertTrue(service.download(url));
		service.switchFile("second.json");
		host.runUntil(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

		// The updater's SAVED comes before DOWNLOADED. The finished download is written into
		// first.json while the live cache, now second.json, has no entry for it.
		assertTrue(broadcasts.indexOf(last("AudioCacheUpdater.broadcast.SAVED")) < broadcasts.indexOf(last("AudioCache.broadcast.DOWNLOADED")));
		AudioCacheMap first = readCacheFile("first.json");
		assertTrue(first.isDownloaded(url));
		assertEquals(CacheState.DOWNLOADED, first.getState(url));
		assertFalse(service.hasEntry(url));
	}
}
