/*
 * Runs playlist jobs one at a time on the IntentService worker thread: reading a Playlist from a
 * file with an optional age limit, expanding the currently loaded playlist with per-track data
 * from string-array resources, and writing a playlist to a file. Each job arrives as an Intent, is
 * dispatched in onHandleIntent, and reports its outcome as a local broadcast. The static
 * loadedPlaylist is the hand-off between jobs: a successful load or expand stores it, and later
 * expand and save jobs read it, so a load must succeed before either can do useful work. Every
 * status change is also persisted to SharedPreferences so other components can poll progress
 * through readStatus and the is... helpers. ACTION_CANCEL is acted on in onStartCommand, which
 * runs on the main thread and so can flag the reader or expander while onHandleIntent is still
 * busy.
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

/**
 * Handles loading, expanding
 * (i.e. adding track metadata like titles and descriptions), and saving Playlist objects
 */

public class Audioplayer_1590186303_a0ae3403fd_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance in the process; written by
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setLoadedPlaylist, and read by the
     * EXPAND and SAVE jobs.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; it always matches the last value passed to setStatus, and broadcastError
     * reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel a running
     * expansion from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Replaced for every load and save, so it refers to whichever file operation ran last.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Nothing in this class clears the flag, so once a cancel arrives it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name is this string plus a suffix; getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String BASE_ACTION =
            "com.example.lagu_nostalgia_pop.offline.Audioplayer_1590186303_a0ae3403fd.PlaylistManager.";

    private static final String ACTION_PREFIX = BASE_ACTION;
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent only through the LocalBroadcastManager, so only receivers registered with that manager
     * inside this process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String SETTINGS_KEY =
            "com.example.lagu_nostalgia_pop.offline.Audioplayer_1590186303_a0ae3403fd.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Extras use their own prefix, separate from the action prefix, so receivers must read them
     * with exactly these keys.
     */
    private static final String EXTRA_PREFIX =
            "com.example.lagu_nostalgia_pop.offline.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent the load uses DEFAULT_PLAYLIST_MAX_AGE; zero or a negative value
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * One day in milliseconds.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1590186303_a0ae3403fd_PlaylistManager() {
        super("Audioplayer_1590186303_a0ae3403fd_PlaylistManager");
    }

    /**
     * Passing 0L as the max age turns off the staleness check, because loadPlaylist compares ages
     * only when maxAgeMillis is greater than zero; a file modified a week ago still loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590186303_a0ae3403fd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per instance, before any intent is handled, so the broadcast methods can
        // use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut off partway; reads and
        // writes are only flagged as cancelled otherwise.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null &&
                    (this.playlistFile.isStarted() || this.playlistFile.isRunning())) {
                this.playlistFile.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
            }
        }
        // Unlike the file, the expander is cancelled whatever the status is, including SAVING.
        if (this.playlistBuilder != null &&
                (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes a single playlist operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the read starts, so pollers using
                // isLoadingOrExpanding see it for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE);
                // A missing or empty filename fails at once; broadcastError then leaves out the
                // filename extra when it is null and includes it when it is empty.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after the read returns and wins over any result, so
                    // a playlist read just before a cancel is dropped and never stored in
                    // loadedPlaylist.
                    if (this.cancelled
                            || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.playlistBuilder != null
                            && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        broadcastPlaylistLoaded(result, filename);
                    } else {
                        // A null result covers a stale, missing or unreadable file and a null from
                        // toPlaylist; loadPlaylist has already set the status that tells them
                        // apart, and the broadcast carries it.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied into a local so the same Playlist is used for the whole job
                // even if setLoadedPlaylist replaces it meanwhile.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four ids must name string-array resources: getStringArray throws
                // Resources.NotFoundException for any other id, including the 0 default, and
                // nothing here catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off even when the flag is true; a null filename
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedResult = null;
                // A cancel that arrived before the expansion starts ends the job here, before any
                // resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        String playlistName = playlist.name;
                        // The expander is stored in the field before the long expand call, so a
                        // cancel from the main thread can reach it.
                        this.playlistBuilder = new Playlist.PlaylistExpander(
                                playlist.id, playlistName);
                        if (this.playlistBuilder != null) {
                            final String[] files =
                                    res.getStringArray(filesResId);
                            final String[] titles =
                                    res.getStringArray(titlesResId);
                            final String[] descs =
                                    res.getStringArray(descrResId);
                            final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            // The header fields come from the loaded playlist; only per-track data
                            // comes from the resource arrays.
                            this.playlistBuilder.source = playlist.source;
                            this.playlistBuilder.category = playlist.category;
                            this.playlistBuilder.format = playlist.format;
                            this.playlistBuilder.version = playlist.version;
                            expandedResult = this.playlistBuilder
                                    .expand(files, titles, descs, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }
                // A cancel during expansion wins over any result, so loadedPlaylist keeps the
                // unexpanded playlist.
                if (this.playlistBuilder != null
                        && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedResult != null) {
                    // Order on success: status EXPANDED, AudioService told, broadcast sent, which
                    // stores the expanded playlist in loadedPlaylist, then the optional save,
                    // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedResult);
                    broadcastPlaylistExpanded(expandedResult);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedResult, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so onDestroy leaves the file alone; a null loadedPlaylist
                // makes savePlaylist fail with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }

    }

    /**
     * Instructs this instance to stop as soon as possible
     * when a cancel action arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is blocked in a read or
        // expansion, which is why a cancel takes effect here instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued, and onDestroy then applies its own cancellation.
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to super, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads a Playlist object from a file, if it is fresher than maxAgeMillis.
     * @param filename the file to read the Playlist object from.
     * @param maxAgeMillis the max age of the Playlist in milliseconds, or
     * a non-positive value if no age check should be done.
     * @return the Playlist object, if found and not too old, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file is read, so the age is measured from the start
                // of the read. Example: max age 86,400,000 ms and a file modified 90,000,000 ms
                // earlier give an age above the limit, so the status is STALE and the result null.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this,filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    final long ageMillis = currentTimeMillis - playlistFile.lastModified;
                    // Only a positive max age enables the check, and a negative age, meaning
                    // lastModified is later than the start time, also counts as stale.
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = playlistFile.toPlaylist(this);
                    // FRESH is set whether or not toPlaylist returned a playlist, and a null result
                    // makes the caller broadcast not-loaded.
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller decides which broadcast to
                    // send.
                    AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The status is set before each broadcast so the EXTRA_STATUS that broadcastError sends
        // matches the outcome.
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND job also reaches this method, while its status is
            // still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel from onStartCommand can flag the writer; onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                // An IOException from the write becomes ERROR_SAVING plus an error broadcast and
                // is not rethrown.
                playlistFile.write(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds this instance's broadcasts; the persisted copy feeds readStatus in other
     * components, even when no instance is running.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String prefsKey, PlaylistStatus newStatus) {
        SharedPreferences settings =
                getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(prefsKey, newStatus.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text is parsed with valueOf,
     * which throws IllegalArgumentException for a name that PlaylistStatus does not define.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The status extra is always present, so receivers identify the failure from it; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String intentFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(intentFilename != null) {
            intent.putExtra(EXTRA_FILENAME, intentFilename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending so receivers that call getLoadedPlaylist see the new playlist;
        // this is the only point where a load makes its result visible to EXPAND and SAVE.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing the loaded playlist with the expanded one means a later SAVE job writes the
        // expanded version.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE job will use, without loading
     * it through this service.
     */
    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component; a
     * value persisted partway through a job stays until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus actualStatus = readStatus(contextWrapper);
        return actualStatus == PlaylistStatus.LOADING
                || actualStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus actualStatus = readStatus(contextWrapper);
        return actualStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus actualStatus = readStatus(contextWrapper);
        return actualStatus == PlaylistStatus.SAVING
                || actualStatus == PlaylistStatus.EXPANDING;
    }

}
