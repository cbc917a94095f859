package com.dorvarel.lagu_nostalgia_pop.offline;

import android.util.Log;

/**
 * The hooks through which the playlist services tell of a playlist. It keeps the playlist it was
 * last told of; there is no playback.
 */
public final class AudioService
{
	private static final String TAG = "AudioService";

	/**
	 * Volatile, so a playlist set on one thread is seen on others.
	 */
	private static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
		Log.i(TAG, "Loaded " + getAbbreviatedPlaylistString(loaded));
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
		Log.i(TAG, "Expanded " + getAbbreviatedPlaylistString(expanded));
	}

	/**
	 * One line: the playlist's id, name and number of tracks.
	 */
	static String getAbbreviatedPlaylistString(Playlist playlist)
	{
		// Null gives a fixed text instead of failing.
		if (playlist == null)
			return "no playlist";
		// For example: lagu_nostalgia_pop "Name" (12 tracks).
		return playlist.id + " \"" + playlist.name + "\" (" + playlist.tracks.size() + " tracks)";
	}
}
