/*
 * Shows the playlist's songs in a grid and drives the cache service from it. onCreate registers
 * for the playlist manager's broadcasts, starts and binds the cache service, and asks for the
 * saved playlist. A NOT_LOADED answer expands a new playlist from resource arrays, and LOADED or
 * EXPANDED refills the list. The bound service gets the status callback, which redraws each row
 * whose URL changed state. A long press asks for track info off the main thread, and the nested
 * listeners and runnables fill the track fields and show a dialog on the main thread.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarel.lagu_nostalgia_pop.offline.CacheItem.CacheState;
import com.dorvarel.lagu_nostalgia_pop.offline.CacheStatusListener.CacheStatusCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's songs with their cache states. A tap downloads a
 * song, or cancels its download; a long press shows its track info.
 */
public class Audioplayer extends Activity
{
	private static final String TAG = "Audioplayer";
	static final String PLAYLIST_FILENAME = "playlist.json";
	static final String CACHE_FILENAME = "audio_cache.json";
	private static final String PLAYLIST_ID = "lagu_nostalgia_pop";
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once and the Activity reuses it until
	 * removeDialog drops it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * Kept by the track info loader's error callback, which runs off the main thread.
	 */
	volatile String errorMessage;
	/**
	 * Set by TrackMetadataListener or PlainTrackInfo just before showDialog(DIALOG_TRACK_INFO),
	 * whose message is built from them.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	boolean trackInfoShown;

	/**
	 * Used only on the main thread: local broadcasts are delivered there, and the status callback
	 * posts its work there.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;

	private final CacheStatusCallback statusCallback = new CacheStatusCallback()
	{
		@Override
		public void onStatusChanged(final String key, CacheState status)
		{
			// The update is posted to the main thread, where tracks and adapter are used. Every
			// row with this URL is refreshed, so a song listed twice updates in both places.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < tracks.size(); i++)
						if (key.equals(tracks.get(i).location))
							adapter.notifyItemChanged(i);
				}
			});
		}
	};

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// notifyDataSetChanged redraws the rows bound while cacheService was null, which
			// showed a blank state.
			cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
			cacheService.switchFile(CACHE_FILENAME);
			cacheService.setStatusCallback(statusCallback);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// On NOT_LOADED a new playlist is expanded. LOADED and EXPANDED both take
			// PlaylistManager's current playlist, and a null one empties the grid.
			if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandPlaylist();
			else
			{
				Playlist playlist = PlaylistManager.getCurrentPlaylist();
				tracks.clear();
				if (playlist != null)
					tracks.addAll(playlist.tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RecyclerView grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);
		setContentView(grid);

		// The receiver is registered before the load starts, so the load's broadcast cannot be
		// missed.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);

		// The service is started as well as bound, so it keeps running after this screen unbinds
		// in onDestroy.
		startService(new Intent("com.dorvarel.lagu_nostalgia_pop.offline.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(playlistReceiver);
		// cacheService is null if the binding never connected. unbindService is still called,
		// because bindService was.
		if (cacheService != null)
			cacheService.setStatusCallback(null);
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * No saved playlist: a new one is expanded from the app's arrays, then saved.
	 */
	private void expandPlaylist()
	{
		PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		startService(intent);
	}

	private void onTrackClicked(AudioItem item)
	{
		// Taps before the service connects do nothing.
		if (cacheService == null)
			return;
		// A tap on a QUEUED or DOWNLOADING song cancels it, a tap on a song not yet downloaded
		// starts its download, and a tap on a downloaded song does nothing. The downloaded flag,
		// not the state, decides that last case, as in onBindViewHolder.
		CacheState state = cacheService.getCacheItem(item.location).state;
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			cacheService.cancelDownload(item.location);
		else if (!cacheService.isDownloaded(item.location))
			cacheService.download(item.location);
	}

	private void showTrackInfo(AudioItem item)
	{
		showDialog(DIALOG_LOADING_TRACK_INFO);
		// The loading dialog is removed by TrackMetadataListener, PlainTrackInfo or
		// TrackInfoFailure on the main thread.
		new TrackInfoLoader(cacheService, item, new TrackInfoListener(this, item)).start();
	}

	/**
	 * Goes on from the track info found off the main thread.
	 */
	void onTrackInfo(AudioItem item, TrackInfo info)
	{
		// A null info counts as failure, and errorMessage holds whatever the loader's onError last
		// kept, if anything. A downloaded song has its tags read from its file on this same
		// thread, while other songs show only title and URL.
		if (info == null)
		{
			Log.w(TAG, "No track info for " + item.title + ": " + errorMessage);
			runOnUiThread(new TrackInfoFailure(this));
		}
		else if (info.downloaded)
			readMetadata(info.filePath, new TrackMetadataListener(this, item));
		else
			runOnUiThread(new PlainTrackInfo(this, item));
	}

	/**
	 * Reads the tags on the calling thread and hands them to listener on the main thread.
	 */
	private void readMetadata(String path, final MetadataListener listener)
	{
		final TrackMetadata metadata = TrackMetadata.read(path);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onMetadata(metadata);
			}
		});
	}

	/**
	 * A tag that the file lacks shows as empty, not as "null".
	 */
	void blankMissingTrackFields()
	{
		trackTitle = (trackTitle != null) ? trackTitle : "";
		trackArtist = (trackArtist != null) ? trackArtist : "";
		trackAlbum = (trackAlbum != null) ? trackAlbum : "";
		trackGenre = (trackGenre != null) ? trackGenre : "";
		trackComment = (trackComment != null) ? trackComment : "";
		trackLocation = (trackLocation != null) ? trackLocation : "";
	}

	/**
	 * The dialog of an earlier track is dropped, so that showDialog builds it with this track's
	 * fields.
	 */
	void discardTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The info was had, so an error of an earlier request no longer stands.
	 */
	void clearErrorMessage()
	{
		errorMessage = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The message is formatted from the track fields only when the dialog is first built. That
		// is why each listener calls discardTrackInfoDialog before setting the fields.
		if (id == DIALOG_TRACK_INFO)
			return new AlertDialog.Builder(this)
					.setMessage(getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		if (id == DIALOG_LOADING_TRACK_INFO)
			return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Each row is a plain TextView with 24 pixels of padding on every side, and the holder
			// wires up its clicks.
			TextView view = new TextView(parent.getContext());
			view.setPadding(24, 24, 24, 24);
			return new TrackHolder(view);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			AudioItem item = tracks.get(position);
			String state = "";
			if (cacheService != null)
			{
				CacheItem cached = cacheService.getCacheItem(item.location);
				// The downloaded flag wins over the state, so a downloaded entry shows DOWNLOADED
				// whatever state it holds. A song with no entry shows READY.
				state = (cached.downloaded ? CacheState.DOWNLOADED : cached.state).name();
			}
			((TextView)holder.itemView).setText(item.title + "\n" + state);
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		TrackHolder(TextView view)
		{
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at tap time, so the row acts on the song it shows now, even
			// after the row is reused.
			onTrackClicked(tracks.get(getAdapterPosition()));
		}

		@Override
		public boolean onLongClick(View view)
		{
			showTrackInfo(tracks.get(getAdapterPosition()));
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	/**
	 * Passes the loader's callbacks on to the player. It keeps the item so the result is tied to
	 * the row that was pressed.
	 */
	static final class TrackInfoListener implements TrackInfoLoader.DataListener {
	
		final Audioplayer player;
		final AudioItem item;

		TrackInfoListener(Audioplayer player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			player.onTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(final String message, final int code) {
			// Only codes -3 and -1 keep their message; other errors leave errorMessage as it was.
			if (code == -3 || code == -1) {
				player.errorMessage = message;
			}
		}

	}

	static final class TrackMetadataListener implements MetadataListener {
	
		final Audioplayer player;
		final AudioItem item;

		TrackMetadataListener(Audioplayer player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			// readMetadata posts this to the main thread, so the dialogs and fields can be touched
			// directly.
			player.removeDialog(DIALOG_LOADING_TRACK_INFO);

			player.discardTrackInfoDialog();

			player.trackTitle = item.title;

			// A null metadata leaves artist, album and genre empty. Tags that come back null are
			// blanked below by blankMissingTrackFields.
			if (metadata != null) {
				player.trackArtist = metadata.artist;
				player.trackAlbum = metadata.album;
				player.trackGenre = metadata.genre;
			}

			else {
				player.trackArtist = "";
				player.trackAlbum = "";
				player.trackGenre = "";
			}

			player.trackComment = "";
			player.trackLocation = item.location;

			player.blankMissingTrackFields();

			player.trackInfoShown = true;
			player.clearErrorMessage();
			player.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class PlainTrackInfo implements Runnable {
	
		final Audioplayer player;
		final AudioItem item;

		PlainTrackInfo(Audioplayer player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run() {
			// Used for a song not yet downloaded: there is no file to read tags from, so only the
			// title and URL are filled in.
			player.removeDialog(DIALOG_LOADING_TRACK_INFO);

			player.discardTrackInfoDialog();
			player.clearErrorMessage();

			player.trackTitle = item.title;
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
			player.trackComment = "";
			player.trackLocation = item.location;

			player.blankMissingTrackFields();

			player.trackInfoShown = true;
			player.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoFailure implements Runnable {
	
		final Audioplayer player;

		TrackInfoFailure(Audioplayer player) {
			this.player = player;
		}

		@Override
		public final void run() {
			// Only the loading dialog closes; the track fields and any cached track dialog stay as
			// they are.
			player.removeDialog(DIALOG_LOADING_TRACK_INFO);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
