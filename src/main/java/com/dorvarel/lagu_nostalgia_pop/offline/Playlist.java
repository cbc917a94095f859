package com.dorvarel.lagu_nostalgia_pop.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its attributes and its tracks.
 */
public class Playlist
{
	public final String id;
	public final String name;
	public String source;
	public String category;
	public String format;
	public String version;
	/**
	 * Tracks keep the order they were added in, which is file order for both read and expand.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	private enum State
	{
		NEW, STARTED, RUNNING, DONE, ERROR
	}

	/**
	 * Reads or writes a playlist in the app's private file, in a plain text form (JSON).
	 */
	public static class PlaylistFile
	{
		public enum FileCancelState
		{
			NONE, CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a read or write under way.
		 */
		public volatile FileCancelState cancelState = FileCancelState.NONE;
		/**
		 * The time the file read was last modified.
		 */
		public long lastModified;
		/**
		 * Volatile so that the is* checks made from another thread see the latest step.
		 */
		private volatile State state = State.NEW;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it can't be
		 * read or parsed.
		 */
		public void read(Context context, String filename) throws IOException
		{
			state = State.STARTED;
			// A missing file throws here, before RUNNING, and the catch still turns it into ERROR.
			// FileNotFoundException passes through unwrapped.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
			{
				state = State.RUNNING;
				// Taken once the file is open, so it describes the file that is being read.
				lastModified = context.getFileStreamPath(filename).lastModified();
				StringBuilder text = new StringBuilder();
				// readLine drops line ends, so '\n' is put back to keep tokens on separate lines
				// apart.
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					text.append(line).append('\n');
				JSONObject o = new JSONObject(text.toString());
				// id, name and tracks are required, and a missing one throws JSONException,
				// rethrown as IOException. The other fields fall back to null.
				Playlist read = new Playlist(o.getString("id"), o.getString("name"));
				read.source = o.optString("source", null);
				read.category = o.optString("category", null);
				read.format = o.optString("format", null);
				read.version = o.optString("version", null);
				JSONArray tracks = o.getJSONArray("tracks");
				// A cancel stops the loop between tracks, and the tracks read so far are dropped
				// below.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++)
				{
					JSONObject t = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(t.optString("title", null), t.optString("location", null),
							t.optString("description", null), t.optString("type", null)));
				}
				// A cancelled read leaves no playlist, never a partial one, yet still ends in
				// DONE.
				playlist = isCancelled() ? null : read;
				state = State.DONE;
			}
			catch (JSONException | IOException e)
			{
				throw failed(e);
			}
		}

		/**
		 * The playlist read, or null when none was.
		 */
		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		/**
		 * Writes the playlist to the app's private file; a cancel before the file is opened leaves
		 * it as it was.
		 */
		public void write(Context context, String filename) throws IOException
		{
			state = State.STARTED;
			try
			{
				// JSONObject.put drops a key whose value is null, so read gets a null attribute
				// back through optString.
				JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("source", playlist.source).put("category", playlist.category)
						.put("format", playlist.format).put("version", playlist.version);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					// A cancel while building stops early, and the check below then skips opening
					// the file.
					if (isCancelled())
						break;
					tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
							.put("description", item.description).put("type", item.type));
				}
				o.put("tracks", tracks);
				if (isCancelled())
				{
					state = State.DONE;
					return;
				}
				state = State.RUNNING;
				// MODE_PRIVATE replaces any earlier contents of the file rather than appending.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = State.DONE;
			}
			catch (JSONException | IOException e)
			{
				throw failed(e);
			}
		}

		/**
		 * Marks ERROR and returns the exception to throw. JSON errors are wrapped, so callers
		 * catch only IOException.
		 */
		private IOException failed(Exception e)
		{
			state = State.ERROR;
			return (e instanceof IOException) ? (IOException)e : new IOException(e);
		}

		public boolean isStarted()
		{
			return state == State.STARTED;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return cancelState == FileCancelState.CANCELLED;
		}

		public boolean hasError()
		{
			return state == State.ERROR;
		}
	}

	/**
	 * Builds a playlist with the given attributes and one track per file.
	 */
	public static class PlaylistExpander
	{
		public String source;
		public String category;
		public String format;
		public String version;
		private final String id;
		private final String name;
		private volatile State state = State.NEW;
		/**
		 * Volatile so that cancel() from another thread is seen by a running expand.
		 */
		private volatile boolean cancelled;
		private Playlist playlist;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Each track takes the title, description and type of the same index as its file.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = State.STARTED;
			// Cleared first, so a mismatched or cancelled call returns null rather than an earlier
			// playlist.
			playlist = null;
			// Any null array or length mismatch skips building, and the state still ends in DONE.
			if (files != null && titles != null && descriptions != null && trackTypes != null
					&& files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length)
			{
				state = State.RUNNING;
				Playlist expanded = new Playlist(id, name);
				expanded.source = source;
				expanded.category = category;
				expanded.format = format;
				expanded.version = version;
				for (int i = 0; i < files.length && !cancelled; i++)
					expanded.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				if (!cancelled)
					playlist = expanded;
			}
			state = State.DONE;
			return this;
		}

		/**
		 * The expanded playlist, or null when it was cancelled or the arrays don't match in length.
		 */
		public Playlist getPlaylist()
		{
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isStarted()
		{
			return state == State.STARTED;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}
	}
}
