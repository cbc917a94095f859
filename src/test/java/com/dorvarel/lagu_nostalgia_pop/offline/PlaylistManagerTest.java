/*
 * Robolectric tests of the PlaylistManager service and the Playlist file and expander classes.
 * Each service test starts an action intent (load, expand, save or cancel) and runs the host until
 * a broadcast with the wanted action suffix arrives. It then checks the static current playlist,
 * the status stored in shared preferences, the files in app storage or the STATUS extra. VERSIONS
 * drives the same cancel, expand and save sequence through four service classes, each with its own
 * action and extra prefixes, and compares their error statuses and AudioService log lines.
 * playlistRules works on Playlist.PlaylistFile and PlaylistExpander directly, without any service.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A fresh host clears the broadcast manager, the cache maps and PlaylistManager's current
	 * playlist, so no test sees an earlier test's playlist.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Filled with the broadcasts registered in listen; run and the loop clear it before each
	 * start, so searches only find new broadcasts.
	 */
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();

	@Before
	public void listen()
	{
		// Registers all five PlaylistManager broadcasts before each test, which lets run wait on
		// any of their suffixes.
		IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_ERROR);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		CacheTestBase.record(filter, broadcasts);
	}

	private static Playlist playlist(int tracks)
	{
		Playlist playlist = new Playlist("id", "Pop");
		playlist.source = "radio";
		playlist.version = "2";
		for (int i = 0; i < tracks; i++)
			playlist.tracks.add(new AudioItem("Song " + i, "http://127.0.0.1/" + i + ".wav", "About " + i, "audio/wav"));
		return playlist;
	}

	/**
	 * Hands intent to the service and returns the first broadcast that tells of its end.
	 */
	private Intent run(Intent intent, String endsWith) throws Exception
	{
		broadcasts.clear();
		app.startService(intent);
		host.runUntil(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith(endsWith)));
		// findFirst finds a match because runUntil only returns once one exists; on a timeout
		// runUntil throws first.
		return broadcasts.stream().filter(b -> b.getAction().endsWith(endsWith)).findFirst().get();
	}

	private Intent manager(String action)
	{
		return new Intent(action, null, app, PlaylistManager.class);
	}

	private Intent expand(String filename)
	{
		// Saving after the expand is asked for only when a file name is given, so expand(null)
		// expands without saving.
		return manager(PlaylistManager.ACTION_EXPAND)
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, filename != null)
				.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
	}

	private static String status(Intent broadcast)
	{
		return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	/**
	 * The four versions of the playlist service: each one's class, the prefix of its actions and
	 * broadcasts, the prefix of its extras and the hook that sets the playlist to expand.
	 */
	private static final Object[][] VERSIONS = {
		{ PlaylistManager.class, PlaylistManager.getPackagePrefix(), "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.",
				(Consumer<Playlist>)PlaylistManager::setCurrentPlaylist },
		{ Audioplayer_1590186303_a0ae3403fd_PlaylistManager.class, Audioplayer_1590186303_a0ae3403fd_PlaylistManager.getActionPrefix(),
				"com.example.lagu_nostalgia_pop.offline.PlaylistManager.extra.", (Consumer<Playlist>)Audioplayer_1590186303_a0ae3403fd_PlaylistManager::setLoadedPlaylist },
		{ Audioplayer_1590186308_9181d79a1f_PlaylistManager.class, Audioplayer_1590186308_9181d79a1f_PlaylistManager.getActionPrefix(),
				"com.acmestudio.lagu_nostalgia_pop.offline.PlaylistManager.extra.", (Consumer<Playlist>)Audioplayer_1590186308_9181d79a1f_PlaylistManager::setSharedPlaylist },
		{ Audioplayer_1590186311_5005c137a4_PlaylistManager.class, Audioplayer_1590186311_5005c137a4_PlaylistManager.ACTION_PREFIX,
				"com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.", (Consumer<Playlist>)Audioplayer_1590186311_5005c137a4_PlaylistManager::setCurrentPlaylist },
	};

	/**
	 * Sets a playlist with no tracks on each version and asks it to expand the playlist, after a
	 * cancel when cancelFirst holds; then asks it to save with no file name, which ends in an error
	 * once all that the expand broadcasts is out. For each version: its class, the statuses of its
	 * ERROR broadcasts, and what AudioService logged.
	 */
	private List<String> expandOnEachVersion(boolean cancelFirst) throws Exception
	{
		List<String> results = new ArrayList<String>();
		for (Object[] version : VERSIONS)
		{
			Class<?> type = (Class<?>)version[0];
			String actions = (String)version[1], extras = (String)version[2];
			// PlaylistManager's ERROR is already recorded through listen; each other class gets
			// its own receiver under its prefix, which avoids recording one broadcast twice.
			if (type != PlaylistManager.class)
				CacheTestBase.record(new IntentFilter(actions + "broadcast.ERROR"), broadcasts);
			((Consumer<Playlist>)version[3]).accept(new Playlist("id", "Pop"));
			broadcasts.clear();
			// Cleared per class so the logs collected belong only to this class.
			ShadowLog.clear();
			if (cancelFirst)
				app.startService(new Intent(actions + "action.CANCEL", null, app, type));
			app.startService(new Intent(actions + "action.EXPAND", null, app, type)
					.putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
					.putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
					.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
					.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
			app.startService(new Intent(actions + "action.SAVE", null, app, type));
			host.runUntil(() -> broadcasts.stream().anyMatch(b -> "ERROR_SAVING".equals(b.getStringExtra(extras + "STATUS"))));
			// Each result reads "ClassName [statuses] [log messages]". After an uncancelled expand
			// the tests expect "[ERROR_SAVING] [Expanded id "Pop" (4 tracks)]".
			results.add(type.getSimpleName() + " " + broadcasts.stream().filter(b -> b.getAction().endsWith("ERROR")).map(b -> b.getStringExtra(extras + "STATUS")).collect(Collectors.toList())
					+ " " + ShadowLog.getLogsForTag("AudioService").stream().map(log -> log.msg).collect(Collectors.toList()));
		}
		return results;
	}

	@Test
	public void loadTheSavedPlaylist() throws Exception
	{
		new Playlist.PlaylistFile(playlist(3)).write(app, "saved.json");
		// A freshly written file loads with all its tracks, and the stored status becomes FRESH.
		run(PlaylistManager.createLoadIntent(app, "saved.json"), "PLAYLIST_LOADED");
		assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
		assertEquals("Song 2", PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));

		// The file is made two days old against a one-day limit, so the load is refused as STALE
		// instead of loading.
		app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		Intent stale = PlaylistManager.createLoadIntent(app, "saved.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		assertEquals("STALE", status(run(stale, "PLAYLIST_NOT_LOADED")));
		assertEquals("NOT_FOUND", status(run(PlaylistManager.createLoadIntent(app, "missing.json"), "PLAYLIST_NOT_LOADED")));
		// An empty file name is a loading error, not NOT_FOUND.
		assertEquals("ERROR_LOADING", status(run(PlaylistManager.createLoadIntent(app, ""), "ERROR")));
	}

	@Test
	public void expandTheCurrentPlaylistAndSaveIt() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(new Playlist("id", "Pop"));
		run(expand("expanded.json"), "PLAYLIST_SAVED");
		// The first broadcast is the expand's, so the expand finished before the save began.
		assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));

		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[1], expanded.tracks.get(1).location);
		assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
		assertTrue(app.getFileStreamPath("expanded.json").exists());

		// With no current playlist there is nothing to expand, so the expand ends in
		// ERROR_EXPANDING.
		PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING", status(run(expand(null), "ERROR")));
	}

	@Test
	public void saveAndLoadBack() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(playlist(2));
		// Saves two tracks to p.json; after the current playlist is cleared, a load must bring
		// back the same descriptions.
		run(manager(PlaylistManager.ACTION_SAVE).putExtra(PlaylistManager.EXTRA_FILENAME, "p.json"), "PLAYLIST_SAVED");
		PlaylistManager.setCurrentPlaylist(null);
		run(PlaylistManager.createLoadIntent(app, "p.json"), "PLAYLIST_LOADED");
		assertEquals("About 1", PlaylistManager.getCurrentPlaylist().tracks.get(1).description);

		// A save without a file name fails, and so does a save with a name but no current
		// playlist.
		assertEquals("ERROR_SAVING", status(run(manager(PlaylistManager.ACTION_SAVE), "ERROR")));
		PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_SAVING", status(run(manager(PlaylistManager.ACTION_SAVE).putExtra(PlaylistManager.EXTRA_FILENAME, "p.json"), "ERROR")));
	}

	@Test
	public void aCancelEndsLoading() throws Exception
	{
		new Playlist.PlaylistFile(playlist(1)).write(app, "saved.json");
		// The cancel is started while nothing runs, yet the load queued after it still ends as
		// CANCELLED_LOADING.
		app.startService(manager(PlaylistManager.ACTION_CANCEL));
		assertEquals("CANCELLED_LOADING", status(run(PlaylistManager.createLoadIntent(app, "saved.json"), "ERROR")));
	}

	@Test
	public void eachVersionTellsAudioServiceOfTheExpandedPlaylist() throws Exception
	{
		for (String result : expandOnEachVersion(false))
			assertTrue(result, result.endsWith(" [ERROR_SAVING] [Expanded id \"Pop\" (4 tracks)]"));
	}

	@Test
	public void aCancelledExpandEndsWithOneBroadcastInEachVersion() throws Exception
	{
		for (String result : expandOnEachVersion(true))
			assertTrue(result, result.endsWith(" [CANCELLED_EXPANDING, ERROR_SAVING] []"));
	}

	@Test
	public void statusQueriesAnswerFromTheStoredStatus() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(new Playlist("id", "Pop"));
		run(expand(null), "PLAYLIST_EXPANDED");
		assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(app));
		assertFalse(PlaylistManager.isLoading(app) || PlaylistManager.isSaving(app) || PlaylistManager.isExpanding(app));

		// The preferences file is named after the package prefix without its last character, the
		// separator.
		String prefs = PlaylistManager.getPackagePrefix().substring(0, PlaylistManager.getPackagePrefix().length() - 1);
		app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		// A stored EXPANDING makes all three queries answer true; SAVING makes only isSaving true.
		assertTrue(PlaylistManager.isLoading(app) && PlaylistManager.isSaving(app) && PlaylistManager.isExpanding(app));
		app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		assertTrue(PlaylistManager.isSaving(app));
		assertFalse(PlaylistManager.isLoading(app) || PlaylistManager.isExpanding(app));
	}

	@Test
	public void playlistRules() throws Exception
	{
		Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist(2));
		written.write(app, "round.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(app, "round.json");
		Playlist read = file.toPlaylist(app);
		// Category and format are never set by playlist(), so they read back as null.
		assertEquals("id Pop radio null null 2", read.id + " " + read.name + " " + read.source + " " + read.category + " " + read.format + " " + read.version);
		assertEquals("http://127.0.0.1/1.wav", read.tracks.get(1).location);
		// Reading records the file's modification time in lastModified.
		assertEquals(app.getFileStreamPath("round.json").lastModified(), file.lastModified);

		Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(playlist(3));
		cancelled.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
		// A write whose cancel state is CANCELLED must leave the earlier two-track file in place.
		cancelled.write(app, "round.json");
		file.read(app, "round.json");
		assertEquals("a cancelled write leaves the file", 2, file.toPlaylist(app).tracks.size());

		try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE))
		{
			out.write("{not json".getBytes());
		}
		try
		{
			// Unparsable JSON must surface as an IOException; reaching the next line fails the
			// test.
			new Playlist.PlaylistFile().read(app, "broken.json");
			throw new AssertionError("read a broken file");
		}
		catch (IOException e)
		{
			// The file can't be parsed
		}

		String[] two = { "a", "b" };
		// Descriptions has one entry while the other arrays have two, so the expander yields no
		// playlist.
		assertNull(new Playlist.PlaylistExpander("id", "Pop").expand(two, two, new String[] { "a" }, two).getPlaylist());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Pop");
		expander.cancel();
		// An expander cancelled before expand also yields no playlist, even when every array has
		// the same length.
		assertNull(expander.expand(two, two, two, two).getPlaylist());
	}
}
