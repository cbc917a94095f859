/*
 * Downloads files over HTTP through one IntentService queue; any intent that is not a CANCEL is a
 * download request. onStartCommand runs on the main thread as each intent arrives and marks a
 * CANCEL's URL at once. onHandleIntent then works through the queued intents one at a time on the
 * worker thread, skipping a cancelled download or stopping its copy between reads. Each download
 * checks the target file, makes the request, rejects non-2xx codes and listed content types, and
 * streams the body with progress broadcasts. Every broadcast echoes the URL, the target path and
 * the cache file name.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one after another in the order asked, and reports each step through
 * local broadcasts. A CANCEL drops a download, queued or under way.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.dorvarel.lagu_nostalgia_pop.offline.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";

	/**
	 * Set on the main thread by a cancel, read by the worker thread between reads.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here, so a cancel reaches a download that is queued or under way
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		// super queues the cancel too, so when its turn comes in onHandleIntent it clears any mark
		// still left.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		// A cancel that comes to its turn is spent; a download asked again after it goes ahead.
		if (ACTION_CANCEL.equals(intent.getAction()) || url == null)
		{
			cancelled.remove(url);
			return;
		}
		// Set.remove tests and clears the mark in one step, so one cancel stops at most one
		// download of that URL.
		if (cancelled.remove(url))
		{
			broadcast("CANCELLED", intent);
			return;
		}

		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// An existing file is kept unless OVERWRITE is set, and no DOWNLOADING broadcast is sent
		// for it.
		if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
		{
			broadcastError(intent, file.getPath() + " already exists");
			return;
		}
		broadcast("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// HttpURLConnection does not follow redirects that switch protocol, such as http to
			// https, so those end here as 3xx errors.
			if (code < 200 || code >= 300)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Parameters are stripped and case is folded before matching, so "Audio/MPEG;
			// charset=x" becomes "audio/mpeg". A missing header becomes the empty string.
			type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type))
			{
				broadcastError(intent, "Unacceptable content type " + type);
				return;
			}
			// A cancelled copy leaves a partial file, so it is deleted; a copy that fails is
			// deleted in the catch below.
			if (copy(connection, file, intent))
				broadcast("DOWNLOADED", intent);
			else
			{
				file.delete();
				broadcast("CANCELLED", intent);
			}
		}
		catch (IOException e)
		{
			file.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns false when a cancel stopped the copy.
	 */
	private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException
	{
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		// getContentLengthLong gives -1 when the server sends no length, and TOTAL_BYTES then
		// carries -1.
		long total = connection.getContentLengthLong();
		long progress = 0;
		byte[] buffer = new byte[16384];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			// read returns -1 at end of stream. The cancel is checked after each read and before
			// its bytes are written, so a cancel takes effect within one 16384-byte buffer.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			{
				if (cancelled.remove(url))
					return false;
				out.write(buffer, 0, n);
				progress += n;
				// One PROGRESS broadcast goes out per read: a 1,048,576-byte body read in full
				// buffers sends 64, and more if reads come back short.
				Intent progressIntent = newBroadcast("PROGRESS", intent);
				progressIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
				progressIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
				broadcastManager.sendBroadcast(progressIntent);
			}
		}
		return true;
	}

	private Intent newBroadcast(String name, Intent source)
	{
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, source.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, source.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, source.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void broadcast(String name, Intent source)
	{
		Intent intent = newBroadcast(name, source);
		// Only DOWNLOADED carries the autoplay extras onward.
		if ("DOWNLOADED".equals(name))
		{
			intent.putExtra(PREFIX + "extra.AUTOPLAY", source.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable)source.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(Intent source, String message)
	{
		Intent intent = newBroadcast("ERROR", source);
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
}
