package com.dorvarel.lagu_nostalgia_pop.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a song file.
 */
final class TrackMetadata
{
	final String artist;
	final String album;
	final String genre;

	private TrackMetadata(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the file's tags; null when it has none or can't be read. Not for the main thread.
	 */
	static TrackMetadata read(String path)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// A path that can't be opened throws a RuntimeException here, which the catch turns
			// into null.
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// Each tag missing from the file comes back null. The file counts as tagless only when
			// all three are missing.
			if (artist == null && album == null && genre == null)
				return null;
			return new TrackMetadata(artist, album, genre);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			// Runs on every path, including the early null return, so the retriever is always
			// released.
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to free
			}
		}
	}
}
