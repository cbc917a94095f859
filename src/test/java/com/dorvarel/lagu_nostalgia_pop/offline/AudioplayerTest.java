/*
 * Tests the player activity under Robolectric, from start to finish. It starts the cache service
 * in a ServiceHost, builds the activity and waits until the grid shows four cells, then taps and
 * long-presses those cells. Songs come from a SongServer on the port of the song_server string,
 * serving the stubs/songs folder, so downloads produce real files. The last test checks on its own
 * the column count that ColumnGridLayoutManager picks for a screen and a width.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private ActivityController<Audioplayer> controller;
	private RecyclerView grid;

	/**
	 * Starts the app as its host does and waits until the grid shows the playlist.
	 */
	private Audioplayer start() throws Exception
	{
		// Each start uses a new host with the cache service created before the activity is built.
		// A second start in one test therefore runs the app afresh against the files the first run
		// left.
		host = new ServiceHost();
		host.get(AudioCacheService.class);
		controller = Robolectric.buildActivity(Audioplayer.class).setup();
		// The grid is taken to be the first child of android.R.id.content.
		grid = (RecyclerView)((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
		host.runUntil(() -> grid.getChildCount() == 4);
		return controller.get();
	}

	private String cell(int index)
	{
		// A cell's text is the track title and its cache state on two lines, as in "Senja\nREADY".
		return ((TextView)grid.getChildAt(index)).getText().toString();
	}

	private List<String> cells()
	{
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			cells.add(cell(i));
		return cells;
	}

	private SongServer songServer() throws Exception
	{
		// The server listens on the port of the song_server URL, so the app's requests to that URL
		// reach the stub songs.
		return new SongServer(new URL(app.getString(R.string.song_server)).getPort(), new File("stubs/songs").getAbsoluteFile());
	}

	@Test
	public void firstRunShowsTheExpandedPlaylistAndASecondRunLoadsIt() throws Exception
	{
		start();
		// On a first run the stored status must reach SAVED, and the playlist file must exist
		// afterwards.
		host.runUntil(() -> PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		List<String> first = cells();
		assertEquals("Senja\nREADY", first.get(0));
		assertTrue(app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());
		// Destroying the activity lets the second start read the saved file, which must report
		// FRESH and show the same cells.
		controller.pause().stop().destroy();

		start();
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
		assertEquals(first, cells());
	}

	@Test
	public void aTapDownloadsTheSong() throws Exception
	{
		try (SongServer server = songServer())
		{
			start();
			// A tap downloads only the tapped song; the second cell must still read READY.
			grid.getChildAt(0).performClick();
			host.runUntil(() -> cell(0).equals("Senja\nDOWNLOADED"));
			assertEquals("Kenangan\nREADY", cell(1));
		}
	}

	@Test
	public void aLongPressShowsTheTrackInfo() throws Exception
	{
		try (SongServer server = songServer())
		{
			Audioplayer activity = start();
			grid.getChildAt(0).performClick();
			host.runUntil(() -> cell(0).endsWith("DOWNLOADED"));
			AudioItem song = PlaylistManager.getCurrentPlaylist().tracks.get(0);
			String path = host.get(AudioCacheService.class).getFilePath(song.location);
			// The shadow retriever answers these tags for the downloaded file's path, giving an
			// artist and a genre but no album.
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dewi");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

			grid.getChildAt(0).performLongClick();
			host.runUntil(() -> activity.trackInfoShown);
			// A missing tag shows as an empty string, as the album does here.
			assertEquals(Arrays.asList("Senja", "Dewi", "", "Pop", song.location),
					Arrays.asList(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackLocation));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertTrue(shadowOf(dialog).getMessage().toString().contains("Artist: Dewi"));

			// Resets the flag so the next wait ends only when the second dialog is shown.
			activity.trackInfoShown = false;
			grid.getChildAt(1).performLongClick();
			host.runUntil(() -> activity.trackInfoShown);
			AudioItem other = PlaylistManager.getCurrentPlaylist().tracks.get(1);
			// The second song was never downloaded, so all three tags are empty while the title
			// and location still show.
			assertEquals(Arrays.asList("Kenangan", "", "", "", other.location),
					Arrays.asList(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackLocation));
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Kenangan"));
		}
	}

	@Test
	public void aLongPressWithoutTheCacheShowsTheFailure() throws Exception
	{
		Audioplayer activity = start();
		// Disconnecting the first bound service connection leaves the activity without the cache.
		// The long press must then end in the unable_to_get_track_info toast and a stored error
		// message.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		grid.getChildAt(0).performLongClick();
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.errorMessage);
	}

	/**
	 * Builds a plain activity under the given qualifiers, gives it a RecyclerView of the given
	 * pixel width, and returns the span count after layout.
	 */
	private int spanCount(String qualifiers, int width) throws Exception
	{
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		// Until a layout runs, the manager keeps the span count it was built with.
		assertEquals("before layout", 2, manager.getSpanCount());
		// Idling the main looper runs the layout, which is when the count is recalculated.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(width, view.getWidth());
		return manager.getSpanCount();
	}

	@Test
	public void theGridRecountsItsColumnsOnceLaidOut() throws Exception
	{
		// A normal-size screen keeps 2 columns even at 3000 px.
		assertEquals("small screen", 2, spanCount("w320dp-h470dp-normal-mdpi", 3000));
		// 1000 px split in 2 gives 500 px columns: 3000 px holds 6 of them
		assertEquals("large screen", 6, spanCount("w1000dp-h600dp-large-mdpi", 3000));
		// 1024 px split in 2 gives 512 px columns: 600 px holds 1 of them
		assertEquals("large screen upright", 1, spanCount("w600dp-h1024dp-large-mdpi", 600));
	}
}
