/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the latest result
 * in a static shared playlist, and reports each outcome through app-local broadcasts. Every step
 * records a PlaylistStatus through setStatus, which also writes its name to private
 * SharedPreferences, so the static helpers such as readStatus and isLoadingOrExpanding can check
 * progress without binding to the service. Cancel intents are handled in onStartCommand on the
 * main thread rather than waiting in the queue. There they set the volatile cancelled flag and
 * signal the current file object and expander, which the worker checks after its blocking calls.
 * EXPAND and SAVE work on the shared playlist, so one must first be loaded or set with
 * setSharedPlaylist.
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

public class Audioplayer_1590186308_9181d79a1f_PlaylistManager extends IntentService
{
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save; the main thread sets its cancelState during cancel and
     * destroy.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent on the main thread and checked by the worker between steps; nothing
     * in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and it is set
     * after a successful load or expand, or through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    private static final String PREFS_NAME = "com.acmestudio.lagu_nostalgia_pop.offline.Audioplayer_1590186308_9181d79a1f.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    public Audioplayer_1590186308_9181d79a1f_PlaylistManager()
    {
        super("Audioplayer_1590186308_9181d79a1f_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish when the service is destroyed, while a load in
        // progress is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistIo != null && (playlistIo.isStarted() || playlistIo.isRunning()))
            {
                playlistIo.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
            }
        }

        if(expander != null && (expander.isRunning() || expander.isStarted()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // Actions are compared by calling equals on the constant, so a null action matches no
            // branch and the intent does nothing.
            if((ACTION_LOAD).equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the maximum age is one day; loadIntent passes 0, which
                // turns off the staleness check in loadPlaylist.
                final long oldnessToleranceMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
                // playlist only in the FRESH case.
                final Playlist loadedPlaylist = loadPlaylist(filename, oldnessToleranceMillis);

                // A cancel seen through the flag, the reader or the expander turns the result into
                // CANCELLED_LOADING, even when a playlist was read.
                if(!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(loadedPlaylist != null)
                    {
                        if(loadedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast goes out, so a
                            // receiver that calls getSharedPlaylist sees the new one.
                            sharedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name set by loadPlaylist travels with the broadcast, so
                        // receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if((ACTION_EXPAND).equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so the rest of this branch uses the same
                // playlist and id even if setSharedPlaylist runs meanwhile.
                final Playlist toBeExpanded = sharedPlaylist;
                final String toBeExpandedId = toBeExpanded != null ? toBeExpanded.id : null;
                // Each resource id is 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag to be true and the filename to differ from the empty
                // string; a null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(toBeExpanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if(!cancelled)
                {
                    Resources resources = getResources();

                    if(resources != null)
                    {
                        // A new expander for each request, held in a field so that cancel and
                        // onDestroy can reach it.
                        expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);

                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the descriptive fields so the expanded playlist keeps the
                            // source, category, format and version of the one it came from.
                            expander.source = toBeExpanded.source;
                            expander.category = toBeExpanded.category;
                            expander.format = toBeExpanded.format;
                            expander.version = toBeExpanded.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpanded.id);
                    return;
                }

                // This check runs after getPlaylist() so a cancel that arrives during expansion is
                // reported as cancelled and not as an error.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpandedId);
                    return;
                }

                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, toBeExpandedId);
                    return;
                }

                // AudioService is told about the new playlist before the EXPANDED broadcast is
                // sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(expandedPlaylist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if(save)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if((ACTION_SAVE).equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever the shared playlist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if((ACTION_CANCEL).equals(action))
            {
                // NOT USED; SEE onStartCommand(..) IMPLEMENTATION BELOW //
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled; the cancel intent is still queued, and it does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if((ACTION_CANCEL).equals(intent.getAction()))
            {
                this.cancelled = true;

                if(playlistIo != null)
                {
                    playlistIo.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // Stops the service once the running reader and expander have been signalled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, on an error state, on staleness or on an I/O failure. The status
     * records which of these happened.
     */
    private Playlist loadPlaylist(final String filename, final long oldnessToleranceMillis)
    {
        Playlist loadedPlaylist = null;
        playlistIo = new Playlist.PlaylistFile();

        if(playlistIo == null)
        {
            return loadedPlaylist;
        }

        try
        {
            // The start time is taken before the read, so age is measured from when the request
            // began.
            final long start = System.currentTimeMillis();
            playlistIo.read(this, filename);

            // A cancelled read returns null and leaves the status at LOADING; the caller then
            // records CANCELLED_LOADING.
            if(playlistIo.isCancelled())
            {
                return loadedPlaylist;
            }

            if(playlistIo.hasError())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }

            final long timestamp = playlistIo.lastModified;
            // Example: with a tolerance of one day (86,400,000 ms) and a file last modified two
            // days before start, elapsed is 172,800,000, which is over the limit, so the result is
            // STALE.
            final long elapsed = start - timestamp;

            // A negative elapsed time, meaning a modification time later than start, also counts
            // as stale; a tolerance of 0 or less skips this check entirely.
            if(oldnessToleranceMillis > 0 && (elapsed < 0 || elapsed > oldnessToleranceMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            loadedPlaylist = playlistIo.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified only for a fresh load.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        // Input is checked before any file object is created; an empty filename is rejected in the
        // same way as null.
        if(playlistToSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The new file object is stored in the field, but onDestroy does not cancel it while the
        // status is SAVING.
        playlistIo = new Playlist.PlaylistFile(playlistToSave);

        if(playlistIo == null)
        {
            return;
        }

        try
        {
            playlistIo.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast goes out only after write returns without throwing.
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name, and adds the filename and playlist id only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistid)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistid != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change is persisted with commit, which writes synchronously, so readers in
     * other components see it at once; all callers are on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if(pref == null)
        {
            return;
        }

        SharedPreferences.Editor prefEditor = pref.edit();

        if(prefEditor == null)
        {
            return;
        }

        prefEditor.putString(key, status.name());
        prefEditor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if(pref != null && pref.contains(PREFS_KEY_STATUS))
        {
            result = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Like the helpers below, this reads the persisted status, so the answer reflects the last
     * recorded step and can outlive the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action and broadcast names share ACTION_PREFIX, while extras use their own prefix.
     */
    private static final String ACTION_PREFIX = "com.acmestudio.lagu_nostalgia_pop.offline.Audioplayer_1590186308_9181d79a1f.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.acmestudio.lagu_nostalgia_pop.offline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Lets callers match action and broadcast names, which all begin with this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so a load started from this intent accepts
     * the file however old it is.
     */
    static Intent loadIntent(Context context, final String filename)
    {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1590186308_9181d79a1f_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null until a playlist has been loaded, expanded or set.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }
}
