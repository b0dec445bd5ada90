/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also in private shared preferences, so other components
 * can poll progress through the static readStatus helpers without binding to the service. The
 * playlist most recently loaded or expanded is kept in a static field shared across service
 * instances: expand reads it as its base, save writes it to disk, and receivers of the loaded or
 * expanded broadcasts fetch it with getCurrentPlaylist. Cancel intents are acted on in
 * onStartCommand on the calling thread, marking the current tasks cancelled so the worker notices
 * once a load or expand returns.
 */
package com.raldevel.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This helps us load/save playlists on a background thread. When a playlist has been loaded from
 * disk, an instance of Playlist will be created and assigned to
 * PlaylistManager#currentPlaylist. Then, a broadcast will be
 * sent to all interested parties, and they can query
 * the Playlist instance present in PlaylistManager by using
 * #getCurrentPlaylist(). If the playlist has been not loaded successfully, a broadcast
 * containing the status will be sent instead.
 */
public class PlaylistManager extends IntentService {
    /**
     * Playlist instance that has been most recently loaded or expanded (null before anything
     * has been loaded or expanded).
     */
    private static Playlist currentPlaylist = null;

    /**
     * Both tasks are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile; loadTask also holds the task used for saving.
     */
    private volatile Playlist.ExpandTask expandTask;
    private volatile Playlist.FileTask loadTask;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Set to true by a cancel intent; later loads and expands handled by this same instance then
     * report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcast;

    /**
     * Preferences file that holds the persisted status under SP_STATUS.
     */
    private static final String SHARED_PREF_NAME =
            "com.raldevel.roro.Audioplayer_1605914943_522d568efc.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    private static final String EXTRA_PREFIX =
            "com.raldevel.roro.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * All broadcast actions share this prefix; they are sent through LocalBroadcastManager, so
     * only receivers registered in this process get them.
     */
    private static final String BROADCAST_PREFIX =
            "com.raldevel.roro.Audioplayer_1605914943_522d568efc.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_PREFIX =
            "com.raldevel.roro.Audioplayer_1605914943_522d568efc.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * ACTION_CANCEL does its work in onStartCommand; onHandleIntent only receives it afterwards
     * and does nothing with it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public PlaylistManager() {
        // Name of this worker thread, used for debugging.
        super("PlaylistManager");
        // The starting UNKNOWN status is held in the field only; nothing is written to preferences
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /** Return true if a playlist is currently being expanded. */
    static boolean isExpanding(ContextWrapper c) {
        // The status comes from shared preferences rather than a service field, so any component
        // with a ContextWrapper can check it, and it reflects the last persisted value even when
        // no service instance is running.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = c.getSharedPreferences(
                PlaylistManager.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(
                PlaylistManager.SP_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PlaylistManager.SP_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                        context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the expiry check in loadPlaylist, which needs maxAge > 0;
        // without this extra onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the common start shared by ACTION_PREFIX and BROADCAST_PREFIX, which append
     * "action." and "broadcast." to it.
     */
    public static String getActionPrefix() {
        return "com.raldevel.roro.Audioplayer_1605914943_522d568efc.PlaylistManager.";
    }

    /**
     * Static and unsynchronized; onHandleIntent also writes the same field from the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancellation, a FAILED task, an expired file, a missing file or an I/O
     * error; for the last three the status field tells the caller which case occurred.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        this.loadTask = new Playlist.FileTask();
        long now = System.currentTimeMillis();

        if (this.loadTask != null) {
            try {
                this.loadTask.load(this,
                        playlistFilename);
                if (!this.loadTask.isCancelled()) {
                    if (this.loadTask.state != Playlist.FileTask.State.FAILED) {
                        // Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms in
                        // the past, the age exceeds maxAge and the playlist is STALE; a timestamp
                        // in the future gives a negative age, which is also treated as STALE.
                        long playlistAge = now - this.loadTask.timestamp;
                        if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                            // The playlist has expired.
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = new Playlist(this.loadTask, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the new playlist before onHandleIntent
                            // replaces currentPlaylist and sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; reversed, the compiler rejects it as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // A null playlist or a null or empty filename skips the save and falls to the error path
        // below.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in loadTask so onDestroy sees it, where the SAVING status stops the save task
            // from being marked cancelled.
            this.loadTask = new Playlist.FileTask(playlist);
            if (this.loadTask != null) {
                try {
                    this.loadTask.save(this,
                            playlistFilename);
                    // No errors.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFilename);
                    // Returning here keeps the ERROR_SAVING path below for invalid arguments and
                    // IOException only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Fall through.
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated first, then preferences are committed synchronously on the worker
        // thread, so readStatus sees the new value once this returns.
        saveStatus(PlaylistManager.SP_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance; onCreate runs before any intent is handled,
        // so it is set by then.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a pending or running load task is marked cancelled,
        // by writing its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null &&
                (this.loadTask.state == Playlist.FileTask.State.PENDING ||
                this.loadTask.state == Playlist.FileTask.State.RUNNING)) {
            this.loadTask.state = Playlist.FileTask.State.CANCELLED;
        }

        if (expandTask != null && (expandTask.state == Playlist.ExpandTask.State.PENDING ||
                expandTask.state == Playlist.ExpandTask.State.RUNNING)) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel takes effect while an earlier load or expand is still running instead of waiting
        // behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.FileTask.State.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the age limit is one day: 24 * 3600 * 1000 = 86,400,000
                // ms, which fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                    // Treat the load as cancelled if the service or either task has been
                    // cancelled.
                    if (cancelled ||
                            (this.loadTask != null && this.loadTask.isCancelled()) ||
                            (this.expandTask != null && this.expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whichever value loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Broadcast playlist received.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before sending so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so the whole expansion works from one base playlist
                // even if the field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Resource ids of the string arrays describing the tracks.
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so this can be true without a
                    // filename; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(playlistFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expandTask = new Playlist.ExpandTask(
                                    playlist.id,
                                    playlist.name);
                            if (this.expandTask != null) {
                                // Load the track arrays from the resources.
                                final String[] titles = res.getStringArray(trackTitlesResId);
                                final String[] descriptions = res.getStringArray(
                                        trackDescriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final String[] trackFiles = res.getStringArray(
                                        trackFilesResId);

                                // Copy relevant fields of the old playlist to the task.
                                this.expandTask.currentIndex = playlist.currentIndex;
                                this.expandTask.shuffle = playlist.shuffle;
                                this.expandTask.repeat = playlist.repeat;
                                this.expandTask.position = playlist.position;

                                // addTracks returns the task itself, so build can be chained; note
                                // its arguments run files, titles, descriptions, types, unlike the
                                // order the arrays were read.
                                newPlaylist = this.expandTask.addTracks(trackFiles, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Consider the operation cancelled if the expand task has been cancelled.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Broadcast playlist received.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before sending, for the same reason as in the load branch.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid; for invalid ones it
                // switches straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                PlaylistManager.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored so readStatus can turn it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the filename back so they can tell which save finished.
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }
}
