/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the loaded playlist from string-array resources, and saving a playlist to a file. Each
 * job moves a status through setStatus, which keeps it in a field and also commits it to shared
 * preferences, so readStatus, isLoading and isSaving can query it from any context. Results go out
 * as local broadcasts. The static currentPlaylist links the jobs: a load sets it, an expand reads
 * and replaces it, and a save writes it out. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the running read or expander.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590186311_5005c137a4_PlaylistManager extends IntentService {

	/**
	 * Shared by every action and broadcast name below, and returned by getActionPrefix so
	 * receivers can match on it.
	 */
	static final String ACTION_PREFIX = "com.tunecraft.lagu_nostalgia_pop.offline.Audioplayer_1590186311_5005c137a4.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only by ACTION_EXPAND, together with EXTRA_FILENAME as the save target.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.STATUS";
	/**
	 * ACTION_LOAD defaults to one day when the extra is absent; zero or a negative value accepts a
	 * file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tunecraft.lagu_nostalgia_pop.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.tunecraft.lagu_nostalgia_pop.offline.Audioplayer_1590186311_5005c137a4.PlaylistManager";
	public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	/**
	 * Also read by broadcastError and the not-loaded broadcast, so receivers get the status set
	 * just before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only on the main thread; the worker checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance within the process; a failed load
	 * or expand leaves the previous value in place.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1590186311_5005c137a4_PlaylistManager() {
		super("Audioplayer_1590186311_5005c137a4_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, because every job branch ends in a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // cleanup
        if (status != PlaylistStatus.SAVING) {
        // Reached only when status isn't SAVING, so a write in progress is not flagged; the
        // expander below is cancelled whatever the status.
        if (playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning())) {
        playlistFile.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
        }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
        expander.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to DateUtils.DAY_IN_MILLIS, i.e. 86,400,000 ms, when no max age is given.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This check comes before the null test because a cancelled read returns null without
			// setting a result status, which leaves the status at LOADING.
			if (cancelled || 
				(playlistFile != null && playlistFile.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
            // Status already tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, just before the broadcast, so a receiver can fetch it
                // through getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist does not change the
            // playlist mid-expansion.
            final Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                String partialPlaylistId = partialPlaylist.id;
                // A missing resource-id extra defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id it can't resolve, so callers must supply
                // all four ids.
                int expandedPlaylistFilesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int expandedPlaylistTitlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int expandedPlaylistDescriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expandedPlaylistTrackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename still passes this test, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean savePlaylist = (!"".equals(savePlaylistFilename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false));
                Playlist expandedPlaylist = null;
                // Catches a cancel that arrived before the expander was created, since
                // onStartCommand had no expander to cancel then.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                        if (expander != null) {
                            String[] expandedPlaylistFilenames = resources.getStringArray(
                                    expandedPlaylistFilesResId);
                            String[] expandedPlaylistTitles = resources.getStringArray(
                                    expandedPlaylistTitlesResId);
                            String[] expandedPlaylistDescriptions = resources.getStringArray(
                                    expandedPlaylistDescriptionsResId);
                            String[] expandedPlaylistTrackTypes = resources.getStringArray(
                                    expandedPlaylistTrackTypesResId);
                            // The expander takes the partial playlist's attributes; its tracks
                            // come from the arrays.
                            expander.source = partialPlaylist.source;
                            expander.category = partialPlaylist.category;
                            expander.format = partialPlaylist.format;
                            expander.version = partialPlaylist.version;
                            // Runs on the worker thread; a cancel from onStartCommand reaches it
                            // through the expander field assigned above.
                            expandedPlaylist = expander
                                    .expand(expandedPlaylistFilenames, expandedPlaylistTitles,
                                            expandedPlaylistDescriptions, expandedPlaylistTrackTypes)
                                    .getPlaylist();
                        }
                    }
                }
                // Cancellation outranks the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, partialPlaylistId);
                } else {
                    // Order: AudioService is told first, then currentPlaylist is replaced and the
                    // broadcast is sent, then the optional save moves the status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation request submitted via startService
        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect during a running job rather than waiting behind it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // set cancellation request flag
                // and attempt to kill background thread
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancellation of the
                // read and the expander.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no job has ever written a status under these preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_MANAGER_PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return ((readStatus(context) == PlaylistStatus.EXPANDING));
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving here.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}

	static void setCurrentPlaylist(Playlist pl) { 
		currentPlaylist = pl;
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its age, so this load never
	 * ends in STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audioplayer_1590186311_5005c137a4_PlaylistManager.ACTION_LOAD, null, 
				context, 
				Audioplayer_1590186311_5005c137a4_PlaylistManager.class);
		intent.putExtra(Audioplayer_1590186311_5005c137a4_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1590186311_5005c137a4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set before the preference write so that broadcastError on this thread sees
		// the new value.
		putStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus called right after the broadcast
                // already sees the new status.
                editor.commit();
            }
        }
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only field that tells receivers which job failed and why.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load gets a new PlaylistFile in the shared field, so a cancel targets the read now
		// in progress.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so the time spent reading doesn't add to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A read that was cancelled without an error sets no status here and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					// a non-positive max age accepts files of any age
					long fileAgeMillisecs = now - playlistFile.lastModified;
					// Example: maxAgeMillisecs 86,400,000 with a file modified two days ago gives
					// an age of 172,800,000, which is greater than the max, so the status is STALE
					// and null is returned; a lastModified in the future gives a negative age and
					// is also STALE.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared read object with one built from the playlist to be written.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached by every failure path: a null playlist, a null or empty filename, or an
		// IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
