package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;

/**
 * Starts the app as its host does here: Audioplayer under Robolectric, first run, with the song
 * server stand-in on the address of the playlist's setting, and prints what the screen shows
 * before and after one tap. Run it with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		int port = new URL(app.getString(R.string.song_server)).getPort();
		try (SongServer server = new SongServer(port, new File("stubs/songs").getAbsoluteFile()))
		{
			ServiceHost host = new ServiceHost();
			host.get(AudioCacheService.class);
			Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
			final RecyclerView grid = (RecyclerView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
			host.runUntil(() -> grid.getChildCount() > 0 && PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
			print("The player screen, first run", grid);
			grid.getChildAt(0).performClick();
			host.runUntil(() -> cell(grid, 0).endsWith(CacheItem.CacheState.DOWNLOADED.name()));
			print("After a tap on the first song", grid);
		}
	}

	private static String cell(RecyclerView grid, int index)
	{
		return ((TextView)grid.getChildAt(index)).getText().toString();
	}

	private static void print(String heading, RecyclerView grid)
	{
		System.out.println(heading + ":");
		for (int i = 0; i < grid.getChildCount(); i++)
			System.out.println("  " + cell(grid, i).replace("\n", "  [") + "]");
	}
}
