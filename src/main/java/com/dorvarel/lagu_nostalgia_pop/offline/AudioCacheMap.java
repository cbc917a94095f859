/*
 * Keeps song entries keyed by URL in an access-ordered LinkedHashMap capped at size, and every
 * read or change of entries holds the map's lock. Setters go through entry(), which creates a
 * missing entry named after the URL's last path segment. Getters go through getItem() and hand out
 * copies, so callers never hold a live item. Adding an entry can evict the least recently used
 * one. mergeFrom and read pick the eviction under the lock but delete the file after releasing it,
 * while entry() deletes under the lock. write() and read() move all entries as one JSON array.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.net.Uri;
import android.os.Environment;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;
import com.dorvarel.lagu_nostalgia_pop.offline.CacheStatusListener.CacheStatusCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the songs in the cache, keyed by each song's URL. It holds at most size entries:
 * adding one past that drops the least recently used entry and deletes its downloaded file.
 */
public class AudioCacheMap
{
	public interface AudioCacheDeleteListener
	{
		void onFileDeleted(String key, String filePath, boolean success);
	}

	/**
	 * With size 0, put() evicts each entry as soon as it is added, so this map always stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are volatile and copied to a local before the null check, so any thread can
	 * set them without taking the lock.
	 */
	public volatile AudioCacheDeleteListener deleteListener;
	public volatile CacheStatusCallback statusListener;

	/**
	 * The most entries kept; put() evicts once the count goes above it.
	 */
	private final int size;
	// Access order, so the first entry is the least recently used one.
	private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int size, AudioCacheDeleteListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasEntry(String key)
	{
		return entries.containsKey(key);
	}

	public synchronized CacheState getState(String key)
	{
		// A key with no entry reports READY, the state of CacheItem.empty().
		return getItem(key).state;
	}

	/**
	 * The state is swapped under the lock, but the callback runs after the lock is released and
	 * only on a real change. Setting DOWNLOADING twice fires once, and creating an entry as READY
	 * fires nothing.
	 */
	public void setState(String key, CacheState state)
	{
		CacheState old;
		synchronized (this)
		{
			CacheItem item = entry(key);
			old = item.state;
			item.state = state;
		}
		CacheStatusCallback listener = statusListener;
		if (old != state && listener != null)
			listener.onStatusChanged(key, state);
	}

	public synchronized void setFlag(String key, boolean downloaded)
	{
		entry(key).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	public synchronized void setPath(String key, String filePath)
	{
		entry(key).filePath = filePath;
	}

	public synchronized String getFilePath(String key)
	{
		return getItem(key).filePath;
	}

	public synchronized void setValue(String key, int value)
	{
		entry(key).value = value;
	}

	public void setValueState(String key, int value, CacheState state)
	{
		setValue(key, value);
		setState(key, state);
	}

	public synchronized String getEntryName(String key)
	{
		return getItem(key).name;
	}

	/**
	 * A copy of the entry, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		// In an access-ordered map, get() also marks the key as most recently used, so reading an
		// entry shields it from the next eviction; hasEntry's containsKey does not.
		CacheItem item = entries.get(key);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	/**
	 * Downloads go to the app's folder in the shared Music directory.
	 */
	public String getDirectory()
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return new File(music, "lagu_nostalgia_pop").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URL's last segment, that no file and no entry has.
	 */
	public synchronized String newFilePath(String url)
	{
		// Characters outside letters, digits, dot, underscore and dash become underscores:
		// "song(1).mp3" becomes "song_1_.mp3".
		String name = lastSegment(url).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty())
			name = "audio";
		// dot > 0 keeps a leading dot in the stem, so ".mp3" has no extension and a clash gives
		// ".mp3-1".
		int dot = name.lastIndexOf('.');
		String stem = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String directory = getDirectory();
		File file = new File(directory, name);
		// Counts up from 1 until neither a file on disk nor another entry's path matches. If
		// song.mp3 and song-1.mp3 are taken, the result is song-2.mp3.
		for (int n = 1; file.exists() || isPathInUse(file.getAbsolutePath()); n++)
			file = new File(directory, stem + "-" + n + extension);
		return file.getAbsolutePath();
	}

	/**
	 * Adds the entries that other has and this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Iterates a snapshot of other, so other's lock is not held while this map's lock is
		// taken. Entries arrive in other's least-to-most recently used order, which keeps other's
		// most recent songs the most recent here.
		for (Map.Entry<String, CacheItem> e : other.snapshot().entrySet())
		{
			Map.Entry<String, CacheItem> evicted;
			synchronized (this)
			{
				if (entries.containsKey(e.getKey()))
					continue;
				// copy() keeps the two maps from sharing a mutable CacheItem.
				evicted = put(e.getKey(), e.getValue().copy());
			}
			deleteEvicted(evicted);
		}
	}

	public void write(OutputStream out) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			// The snapshot runs from least to most recently used. read() inserts entries in array
			// order, so the same eviction order comes back.
			for (Map.Entry<String, CacheItem> e : snapshot().entrySet())
			{
				CacheItem item = e.getValue();
				array.put(new JSONObject().put("key", e.getKey()).put("name", item.name).put("path", item.filePath)
						.put("downloaded", item.downloaded).put("value", item.value).put("state", item.state.name()));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		// The writer is flushed but not closed, which leaves closing the stream to the caller.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write(array.toString());
		writer.flush();
	}

	public void read(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			text.append(line).append('\n');
		try
		{
			JSONArray array = new JSONArray(text.toString());
			// Entries are inserted one at a time. If the file holds more than size entries, the
			// earliest are evicted and their downloaded files deleted. A malformed object stops
			// the loop with an IOException, and the entries before it stay in the map.
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.name = o.getString("name");
				item.filePath = o.getString("path");
				item.downloaded = o.getBoolean("downloaded");
				item.value = o.getInt("value");
				// An unknown state name makes valueOf throw IllegalArgumentException, which the
				// catch below turns into an IOException.
				item.state = CacheState.valueOf(o.getString("state"));
				Map.Entry<String, CacheItem> evicted;
				synchronized (this)
				{
					evicted = put(o.getString("key"), item);
				}
				deleteEvicted(evicted);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}

	private synchronized Map<String, CacheItem> snapshot()
	{
		return new LinkedHashMap<String, CacheItem>(entries);
	}

	/**
	 * Has no lock of its own; its one caller, newFilePath, holds the map's lock while it scans.
	 */
	private boolean isPathInUse(String path)
	{
		for (CacheItem item : entries.values())
			if (path.equals(item.filePath))
				return true;
		return false;
	}

	/**
	 * Only called with the lock held, so an eviction here deletes its file while still under the
	 * lock.
	 */
	private CacheItem entry(String key)
	{
		CacheItem item = entries.get(key);
		if (item == null)
		{
			item = new CacheItem();
			item.name = lastSegment(key);
			deleteEvicted(put(key, item));
		}
		return item;
	}

	/**
	 * Returns the least recently used entry when the new one pushes the map past its size.
	 */
	private Map.Entry<String, CacheItem> put(String key, CacheItem item)
	{
		// A new key raises the count by one, so at most one entry has to go. A key already present
		// is replaced and moved to the end without changing the count. With size 2 holding A and
		// B, putting C gives 3 entries, and A is removed and returned.
		entries.put(key, item);
		if (entries.size() <= size)
			return null;
		// The key just put is now the most recent, so the eldest is a different entry unless size
		// is 0.
		Map.Entry<String, CacheItem> eldest = entries.entrySet().iterator().next();
		entries.remove(eldest.getKey());
		return eldest;
	}

	private void deleteEvicted(Map.Entry<String, CacheItem> evicted)
	{
		// Only an entry marked downloaded with a non-empty path owns a file. Evicting a READY or
		// QUEUED entry deletes nothing.
		if (evicted == null || !evicted.getValue().downloaded || evicted.getValue().filePath.isEmpty())
			return;
		String path = evicted.getValue().filePath;
		boolean success = new File(path).delete();
		AudioCacheDeleteListener listener = deleteListener;
		if (listener != null)
			listener.onFileDeleted(evicted.getKey(), path, success);
	}

	private static String lastSegment(String url)
	{
		String segment = (url != null) ? Uri.parse(url).getLastPathSegment() : null;
		return (segment != null) ? segment : "";
	}
}
