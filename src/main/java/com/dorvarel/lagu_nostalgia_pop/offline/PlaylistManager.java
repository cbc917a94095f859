/*
 * Runs playlist jobs one at a time on a background worker: it loads a saved playlist file, expands
 * the current playlist from string-array resources, or writes the current playlist back to a file,
 * and reports each outcome as a local broadcast. The static currentPlaylist is shared across jobs,
 * so an expand or save only works after a load or setCurrentPlaylist has filled it. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, where readStatus and the is*
 * helpers read it back. Cancel requests are caught in onStartCommand on the main thread and reach
 * the running job through volatile fields.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_EXPAND = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.acmeapps.lagu_nostalgia_pop.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_SAVE = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives a single service instance and is read and written by the static
	 * accessors as well as by the worker thread.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and polled by the worker after a load or before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the reader during a load and the writer during a save, so one cancel path covers both.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Returns the common start of the ACTION_ and BROADCAST_ constant names; the EXTRA_ names do
	 * not share it.
	 */
	public static String getPackagePrefix() {
		return "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra the
		// default would be one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Try to stop the loader first, if possible and not saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isStarted() || loader.isRunning()) {
				loader.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
			}
		}

		// Try to stop the expander first, if possible
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check the arguments
		if (intent != null) {
			final String action = intent.getAction();

			// Is the action to be performed valid?
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A request without this extra only accepts files modified within the last day.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

					// Any cancel flag takes precedence over a playlist that did load, so a
					// cancelled load never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else {
						if (playlist != null) {
							onPlaylistLoaded(playlist, filename);
						}

						else {
							// The playlist is null here, and status carries the reason set by
							// loadPlaylist, e.g. STALE, NOT_FOUND or ERROR_LOADING, so receivers
							// can choose to fetch a fresh copy.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist left by an earlier load; with none, the job
				// ends with ERROR_EXPANDING.
				final Playlist modelPlaylist = currentPlaylist;
				if (modelPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = modelPlaylist.id;
					// A missing extra leaves id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still enables autosave, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean autosave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					else if (modelPlaylist != null) {
						final Resources r = getResources();

						if (r != null) {
							expander = new Playlist.PlaylistExpander(modelPlaylist.id, modelPlaylist.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								// Local snapshot of the volatile field so the setup and expand
								// calls below all use the same instance.
								final Playlist.PlaylistExpander expander = this.expander;
								expander.source = modelPlaylist.source;
								expander.category = modelPlaylist.category;
								expander.format = modelPlaylist.format;
								expander.version = modelPlaylist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces
						// currentPlaylist and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (autosave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}

					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// No code needed here, onStartCommand already did this
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel requests even if onHandleIntent is blocked processing a previous request
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stops the service, so onDestroy runs and repeats the cancel on whatever is still
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Taken before reading, so the file's age is measured from when the load began.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.hasError()) {
					final long ageMillisecs = now - loader.lastModified;

					// Example with a one-day limit of 86,400,000 ms: a file modified two hours ago
					// has an age of 7,200,000 and counts as FRESH; a lastModified in the future
					// gives a negative age and counts as STALE.
					if ((max_age_millisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= max_age_millisecs)) {
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.getAbbreviatedPlaylistString(playlist);
					}

					// Cached playlist is too old
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}

				else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			// No locally-saved playlist found
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Publishes the loaded playlist as current before broadcasting, so receivers of
	 * PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
	 */
	private void onPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by saveStatus, so any component can query progress without
	 * binding to the service; the preference name and the STATUS key must match saveStatus.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final String prefname = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager";
		final SharedPreferences pref = context.getSharedPreferences(prefname, Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoading(android.content.ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(android.content.ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also returns true here, as it does in isLoading.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final String prefname = "com.acmeapps.lagu_nostalgia_pop.offline.Audioplayer_1590186305_358a7eeeb5.PlaylistManager";
		final SharedPreferences pref = getSharedPreferences(prefname, Context.MODE_PRIVATE);

		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the job moves to its next step.
				editor.commit();
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a writer lets onStartCommand reach it, while onDestroy spares
			// it because the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}

				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status field at send time, so callers set the error status first; the filename and
	 * playlist id are attached only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
