/*
 * Tests of the audio cache's download path under Robolectric. Each test asks the cache service for
 * a URL and drives the services with host.runUntil until a broadcast, cache state or file shows
 * up. It then checks the saved file, the cache item's state, the broadcast extras, the download
 * notification and whether the foreground notification was stopped. Cases cover a plain download,
 * a cached or offline request, a page or HTTP error, cancels of queued and running downloads,
 * autoplay, and the order of progress broadcasts; the running cancel uses its own server that
 * stalls halfway through the body.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends CacheTestBase
{
	@Test
	public void downloadASong() throws Exception
	{
		// Names the cache file, so the SAVED broadcast's FILENAME extra and the file read back at
		// the end can both be checked against cache.json.
		service.switchFile("cache.json");
		String url = song("senja.wav", 40000);
		List<String> notifications = new ArrayList<String>();
		IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// At each progress broadcast the receiver reads the download notification and records it
		// as "text progress/max". The last entry is then what the notification showed at the final
		// step, e.g. "senja.wav 40000/40000".
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
				notifications.add(shown.extras.getString(Notification.EXTRA_TEXT) + " " + shown.extras.getInt(Notification.EXTRA_PROGRESS)
						+ "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		}, progressFilter);

		download(url);
		// SAVED is awaited rather than DOWNLOADED, so the cache file checked at the end has been
		// written before any assert runs.
		host.runUntil(() -> last("AudioCache.broadcast.SAVED") != null);

		String path = service.getFilePath(url);
		assertArrayEquals(Files.readAllBytes(new File(songs.getRoot(), "senja.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals("senja.wav 40000/40000", notifications.get(notifications.size() - 1));
		assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());
		assertEquals("cache.json", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(readCacheFile("cache.json").isDownloaded(url));
	}

	@Test
	public void aCachedSongIsNotFetchedAgainAndOfflineNothingStarts() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// With no active network the service refuses the download: it returns false and never
		// raises a foreground notification.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(service.download(song("senja.wav", 100)));
		assertNull("no notification offline", shadowOf(host.get(AudioCacheService.class)).getLastForegroundNotification());
		shadowOf(manager).setActiveNetworkInfo(online);

		String url = song("senja.wav", 100);
		download(url);
		// A URL already in the cache is accepted (true) but starts no service; the answer comes
		// only as an ALREADY_IN_CACHE broadcast.
		assertTrue(service.download(url));
		assertNull("not fetched again", shadowOf(app).peekNextStartedService());
		host.runUntil(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
		assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));

		// The cached answer raised no count: the next download's end takes the notification down
		download(song("rindu.wav", 100));
		assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void aPageOrAnHttpErrorIsAnError() throws Exception
	{
		Files.write(new File(songs.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
		// One URL serves a page rather than audio and the other has no file behind it. Both must
		// end in the ERROR state, with nothing left at the cache path.
		for (String url : new String[] { server.url("page.html"), server.url("missing.wav") })
		{
			// Cleared per URL so that last("...ERROR") can only be this URL's error.
			broadcasts.clear();
			assertTrue(service.download(url));
			host.runUntil(() -> service.getCacheItem(url).state == CacheState.ERROR);
			assertTrue(last("AudioCache.broadcast.ERROR") != null);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void cancelAQueuedDownload() throws Exception
	{
		String first = song("senja.wav", 100);
		String second = song("rindu.wav", 100);
		service.download(first);
		service.download(second);
		// The second download is cancelled while still queued behind the first; the first must
		// still complete.
		service.cancelDownload(second);
		host.runUntil(() -> service.getCacheItem(second).state == CacheState.CANCELLED && service.isDownloaded(first));
		assertFalse(new File(service.getFilePath(second)).exists());
	}

	@Test
	public void cancelARunningDownload() throws Exception
	{
		// Holds back the second half of the body until the cancel has reached the service, so the
		// download is still running when it is cancelled.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// Announces 2000 bytes but writes only 1000 before waiting, which keeps the client's
			// read open.
			exchange.sendResponseHeaders(200, 2000);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[1000]);
				out.flush();
				// The wait is bounded so the handler thread ends even if the test never releases
				// it.
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[1000]);
			}
			catch (InterruptedException | java.io.IOException e)
			{
				// The client is gone
			}
		});
		slow.start();
		try
		{
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";
			service.download(url);
			// A PROGRESS broadcast proves the transfer has started before the cancel is sent.
			host.runUntil(() -> last("FileDownloader.broadcast.PROGRESS") != null);
			service.cancelDownload(url);
			// Hands the cancel to the service before the server is released, so the cancel is seen
			// while bytes are still due.
			host.deliver();
			release.countDown();
			host.runUntil(() -> service.getCacheItem(url).state == CacheState.CANCELLED);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		finally
		{
			// Stopped in finally so the port is freed even when an assert fails.
			slow.stop(0);
		}
	}

	@Test
	public void autoplayIntentIsSentWhenTheSongIsIn() throws Exception
	{
		PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, Audioplayer.class), PendingIntent.FLAG_IMMUTABLE);
		String url = song("senja.wav", 100);
		// Starts the cache service directly with AUTOPLAY and a PendingIntent for Audioplayer.
		// Once the song is in, that activity must be the next one started.
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		host.runUntil(() -> service.isDownloaded(url));

		assertEquals(Audioplayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloaderRules() throws Exception
	{
		String url = song("senja.wav", 40000);
		service.download(url);
		host.runUntil(() -> service.isDownloaded(url));
		List<Long> progress = new ArrayList<Long>();
		// Collects the PROGRESS_BYTES of each progress broadcast, in arrival order; every one must
		// carry a TOTAL_BYTES of 40000.
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("PROGRESS"))
			{
				progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
				assertEquals(40000, intent.getLongExtra(P + "extra.TOTAL_BYTES", -1));
			}
		assertTrue("several steps", progress.size() > 1);
		for (int i = 1; i < progress.size(); i++)
			assertTrue("progress rises", progress.get(i) > progress.get(i - 1));
		assertEquals(40000L, (long)progress.get(progress.size() - 1));

		// A cancel that found nothing to drop is spent at its turn; asking again downloads
		String again = song("rindu.wav", 100);
		// The cancel goes straight to FileDownloader for a URL that nothing has queued yet.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", again));
		// Delivered before the download request, so the cancel is handled first and must not block
		// the later download.
		host.deliver();
		service.download(again);
		host.runUntil(() -> service.isDownloaded(again));
	}
}
