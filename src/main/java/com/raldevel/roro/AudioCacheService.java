/*
 * Keeps an in-memory map from audio URIs to cached files for the active cache file, and hands the
 * real work to separate job services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Requests come in as start intents through onStartCommand or as direct calls
 * from clients bound through LocalBinder. Results come back as local broadcasts to four inner
 * receivers, which update the map, re-broadcast outcomes and start follow-up jobs. Shared state
 * ties these together: the current cache and its filename, the saving, loading and queued
 * filenames that order loads after saves, and the pending URL set with a counter that keeps the
 * foreground notification up. A static registry keyed by filename holds maps that are registered
 * before a save starts and looked up when a load completes. Change and save timestamps decide
 * whether a save is needed.
 */
package com.raldevel.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through LocalBinder and call its public methods directly, while
 * started clients go through the intent actions in onStartCommand; both paths share the same
 * fields.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Created lazily by registerCache, so it stays null until the first registration and every
     * reader checks for null. It is static, so maps registered here outlive any one service
     * instance.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * which also keeps null values out of the ConcurrentHashMap, since that map rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0) {
            if (null == caches) {
                caches = new ConcurrentHashMap<>();
            }
            if (null != caches) {
                if (null != cacheMap) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the filename in a private preferences file named after
     * this class's simple name. apply() writes asynchronously, so the flag reaches disk after the
     * call returns. A null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context
                    .MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set in onCreate and used to replace the download notification as progress arrives.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. Every decrement is followed by a
     * clamp at zero, so the count never goes negative even when more results arrive than were
     * counted.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; every broadcast and receiver here goes through this local manager, so the
     * messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names of the files the saver and the loader are working on, or "" when idle. They drop
     * duplicate requests for the same file and make the receivers ignore results for any other
     * file.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * URIs with a download in flight. It is set back to null whenever its last entry is removed,
     * so isPending and the receivers check for null first.
     */
    private Set<String> pendingUrls;

    /**
     * File that the active cache belongs to, "" until selectCache runs. It is the default for save
     * and load requests and tags each download, so results can be matched to the active cache.
     */
    String currentFilename = "";
    /**
     * A load that was asked for while a save of the same file was running; the saver receiver
     * starts it once that save ends.
     */
    private String queuedFilename = "";
    /**
     * Given to every map this service adopts, so deletions done inside the map turn into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed; onCreate replaces it only if it is null or EMPTY,
     * and onDestroy sets it to null, which is why every method below checks it first.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);

    /**
     * Optional outside listener set through setStatusListener; it is called after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Fixed capacity given to every AudioCacheMap created here.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Millisecond timestamps compared by isChangedSinceSave. lastChangeTime moves on every status
     * change and on every load or merge; lastSaveTime moves only when the saver confirms the file
     * it was asked to save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Installed as the active map's status listener. Each change stamps lastChangeTime, so a later
     * save-if-changed will write it out, then broadcasts the status name and key, then forwards to
     * the outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.raldevel.roro.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raldevel.roro.extra.STATUS", status.name());
            intent.putExtra("com.raldevel.roro.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind returns a new binder that wraps this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is fetched first because the receiver registration and every broadcast
     * below use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs an existing channel; this one uses the "audio_cache"
        // id that getNotificationBuilder uses. It has low importance, is hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string
                    .audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The listener has to be attached even to a map created at construction, or its status
        // changes would not be broadcast.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered only when absent, so a second onCreate on the
        // same instance does not register a receiver twice. The filters cover the start, progress
        // and end actions that FileDownloader broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.raldevel.roro.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.raldevel.roro.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.raldevel.roro.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.raldevel.roro.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.raldevel.roro.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.raldevel.roro.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.raldevel.roro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.raldevel.roro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the saving name to idle, so no earlier
                // save blocks startSaver or startLoaderFor.
                savingFilename = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.raldevel.roro.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.raldevel.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.raldevel.roro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.raldevel.roro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.raldevel.roro.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.raldevel.roro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.raldevel.roro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no results arrive during teardown. The save-if-changed
     * must run before cache is set to null, because startSaver does nothing without a map. The
     * map's listener and callback are then cleared, since the map can stay in the static registry
     * after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME extra is given. With
     * ONLY_IF_CHANGED set, the save runs only if a change came after the last confirmed save.
     * START and SET_ITEM do no work here. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.raldevel.roro.AudioCache.action.START")) {
            if (action.equals("com.raldevel.roro.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename
                        .length() >
                        0) {
                    filename = currentFilename;
                }
                // Example: lastChangeTime 1000 and lastSaveTime 900 means the file is saved; with
                // lastSaveTime 1200 the request is skipped. Without the flag it always saves.
                if (!intent.getBooleanExtra("com.raldevel.roro.extra.ONLY_IF_CHANGED", false)
                        || isChangedSinceSave()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.raldevel.roro.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename
                        .length() > 0) {
                    filename = currentFilename;
                }
                startLoaderFor(filename);
            } else if (!action.equals("com.raldevel.roro.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.raldevel.roro.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.raldevel.roro.extra.FROM_URI"),
                            intent.getBooleanExtra("com.raldevel.roro.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.raldevel.roro.extra.AUTOPLAY", false),
                            intent.getParcelableExtra
                                    ("com.raldevel.roro.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.raldevel.roro.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.raldevel.roro.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These setters forward to the active map and quietly do nothing once onDestroy has cleared
     * it.
     */
    public final void setProgress2(final String key, final int bytes) {
        if (null != cache) {
            cache.setProgress(key, bytes);
        }
    }

    public final void setProgressWithStatus(final String key, final int percentage, final CacheItem.Status s) {
        if (null != cache) {
            cache.setProgressAndStatus(key, percentage, s);
        }
    }

    public final void setCacheFlag(final String key, final boolean cached) {
        if (null != cache) {
            cache.setCached(key, cached);
        }
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (null != cache) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Holds a single listener; a new call replaces the old one and null clears it.
     */
    public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each call counts one more active download. The receivers, or download when it starts none,
     * count down and leave the foreground state only when the count reaches zero. Every call reuses
     * the same notification id, so there is one notification in all.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counterpart to startForegroundNotification. stopForeground(true) also removes the
     * notification, so it disappears only with the last download.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * A second request for the file that is already being saved is dropped. The map is registered
     * under the filename before the saver starts, and the intent carries only the name. Asking for
     * a different file while a save runs replaces savingFilename, so the saver receiver then
     * ignores the earlier file's result. startForegroundService obliges the started service to
     * call startForeground soon after it starts.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0) {
            if (null != cacheMap) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cacheMap);
                    intent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves the active map under the given name, which need not be currentFilename.
     */
    final void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts the loader unless the same file is already loading, or queues it while a save of that
     * file is running. Once the file is requested here, any queued request for it is dropped.
     */
    final void startLoaderFor(final String filename) {
        if (null != filename && filename.length() > 0) {
            if (filename.equals(savingFilename)) {
                queuedFilename = filename;
            } else if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A queued request for this file is now being served, so it is cleared, and the
                // saver receiver will not start the same load a second time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(final String filename) {
        return null != filename && filename.length() > 0 && null != caches ? caches.get(filename) : null;
    }

    // Takes over a cache loaded from another file and removes that file.
    private boolean mergeCache(final String filename) {
        boolean merged = false;
        // The current file is never merged into itself; only a different file's map can be
        // absorbed.
        if (null != filename && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap c = getCache(filename);
            if (null != c) {
                if (null != c) {
                    c.deleteCallback = deleteCallback;
                    c.statusListener = statusListener;
                    // The loaded map c is given the current map through merge, then replaces it as
                    // the active cache, with this service's callbacks attached.
                    if (c != cache) {
                        if (null != cache) {
                            c.merge(cache);
                        }
                    }
                    cache = c;
                    // The merged map is registered under the current name; the other file's entry
                    // is removed below, so only the current name maps to it.
                    registerCache(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a FileDeleteTask and its result is not used.
                File f = getFileStreamPath(filename);
                final String path = f.getAbsolutePath();
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(final boolean deleted) {
                        }
                    }).execute(path);
                }
                markNotFound(this, filename);
                if (null != filename && filename.length() > 0) {
                    if (null != caches) {
                        caches.remove(filename);
                    }
                }

                // True only when a map was registered under that filename; the loader receiver
                // then stamps a change and broadcasts LOADED.
                merged = true;
            }
        }
        return merged;
    }

    /**
     * With no map registered under the name, a fresh empty map becomes active, is registered, and
     * a load from disk starts. Otherwise the registered map is adopted with this service's
     * callbacks, and the previous map's entries are merged into it when mergeIfExists is set.
     * currentFilename is updated last in both cases.
     */
    final void selectCache(final String filename, final boolean mergeIfExists) {
        AudioCacheMap c = getCache(filename);
        if (null == c) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoaderFor(filename);
        } else {
            c.deleteCallback = deleteCallback;
            c.statusListener = statusListener;
            if (mergeIfExists && cache != null && c != cache) {
                c.merge(cache);
            }
            cache = c;
        }
        currentFilename = filename;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    final public boolean downloadDefault(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true at once, without counting again. Otherwise the count goes
     * up before any check, and each path that does not start a download undoes it. A cached URI
     * whose file exists is marked READY and announced as ALREADY_IN_CACHE. A null map, an empty
     * URI or no connection gives false. A started download keeps the count until a receiver sees
     * its end. The override flag only decides whether the cache is checked; the downloader is
     * always sent OVERWRITE false.
     */
    public final boolean download(final String fromUri, final boolean override,
                                         final boolean playOnFinish, final PendingIntent playIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (null != cache) {
            if (null != fromUri && fromUri.length() > 0) {
                if (!override) {
                    if (cache.isCached(fromUri)) {
                        String path = cache.getFilePath(fromUri);

                        if (new File(path).exists()) {
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            stopForegroundNotification();
                            return true;
                        }
                    }
                }
                if (ConnectivityChecker.isConnected()) {
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // Makes sure the cache directory exists before the downloader writes into it;
                    // an existing directory is fine and the result is not checked.
                    new File(cache.getDirectory()).mkdirs();
                    // The new unique name is stored before getFilePath is called for TO_PATH.
                    String uniqueName = cache.createFileName(fromUri);
                    cache.setFileName(fromUri, uniqueName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.raldevel.roro.extra.FROM_URI", fromUri);
                    intent.putExtra("com.raldevel.roro.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.raldevel.roro.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.raldevel.roro.extra.AUTOPLAY", playOnFinish);
                    // Tags the download with the active cache file, so results can be matched to
                    // it even after the active cache has changed.
                    intent.putExtra("com.raldevel.roro.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.raldevel.roro.extra.TIMESTAMP", System.currentTimeMillis());
                    if (null != playIntent) {
                        intent.putExtra("com.raldevel.roro.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    intent.putExtra("com.raldevel.roro.extra.OVERWRITE", false);
                    // Asks the downloader to reject responses whose type is text/html.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.raldevel.roro.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(intent);
                    // Added after the downloader starts; later calls for the same URI return early
                    // at the isPending check.
                    addPendingUrl(fromUri);
                    return true;
                }
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Acts only when the map exists, the URI is non-empty, a connection is present and the URI is
     * cached. An existing file is deleted asynchronously, and the result is broadcast as DELETED
     * or ERROR. A missing file just clears the cached flag and sets READY, with no broadcast.
     * Returns true for any cached URI, even when its path is empty, and false otherwise.
     */
    public final boolean delete(final String fromUri) {
        if (null != cache) {
            if (null != fromUri && fromUri.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getFilePath(fromUri);
                        if (null != path && path.length() > 0) {
                            if (new File(path).exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(final boolean deleted) {
                                        if (deleted) {
                                            // The task finishes later, and by then onDestroy may
                                            // have cleared the map, so it is checked again.
                                            if (null != cache) {
                                                cache.setCached(fromUri, false);
                                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                            }
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string
                                                    .unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Each query falls back to an empty item, false or "" when no map is active. isReady means the
     * key is present in the map, not that its file is cached.
     */
    final public CacheItem getItem(final String key) {
        return null != cache ? cache.getItem(key) : CacheItem.empty();
    }

    final public boolean isReady(final String key) {
        return null != cache && cache.contains(key);
    }

    final public boolean isCached(final String key) {
        if (null == cache) {
            return false;
        } else {
            return cache.isCached(key);
        }
    }

    final public String getFilePath(final String key) {
        return null != cache ? cache.getFilePath(key) : "";
    }

    final public String getFileNameFor(final String fromUri) {
        return null != cache ? cache.getFileName(fromUri) : "";
    }

    final public String getCacheDirectory() {
        return null != cache ? cache.getDirectory() : "";
    }
    /**
     * Example: a status change at 5000 after a confirmed save at 4000 gives true.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last counted download ends and from onDestroy, so finished downloads reach
     * disk without an explicit save request.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Built once and reused; callers change its content text and progress before each build, so
     * every notification shares the title, icon and the "audio_cache" channel. setOnlyAlertOnce
     * keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The slash is looked for first, and the backslash only when there is none. Example:
     * "/data/a/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives "b.mp3", "name" stays "name", and
     * null gives "".
     */
    static String extractFileName(String pathname) {
        String fileName = "";

        if (null != pathname) {
            int j = pathname.lastIndexOf('/');
            if (j < 0) {
                j = pathname.lastIndexOf('\\');
            }
            if (j >= 0) {
                fileName = pathname.substring(j + 1);
            } else {
                fileName = pathname;
            }
        }
        return fileName;
    }

    /**
     * Each broadcast below is local, carries CATEGORY_DEFAULT, and puts the URI and path, or the
     * cache filename, in extras.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.raldevel.roro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.raldevel.roro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.raldevel.roro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.raldevel.roro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no message, so listeners cannot tell which item failed; saver and
     * loader failures are reported this way.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for download and delete failures, where both the item and a message are known.
     */
    final void broadcastErrorMessage(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.raldevel.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldevel.roro.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.raldevel.roro.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use, and adding a URI twice keeps one entry.
     */
    private void addPendingUrl(final String fromUri) {
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * False for a null URI or while no set exists.
     */
    final boolean isPending(final String fromUri) {
        return null != pendingUrls && null != fromUri && pendingUrls.contains(fromUri);
    }

    /**
     * Handles FileDownloader results. A result is acted on only if its tag matches currentFilename
     * or its URI is in the active map. The counter goes down only when the tag matches or the URI
     * was pending, so a result the counter never covered cannot end the foreground state while
     * counted downloads still run.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.raldevel.roro.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current, and finished after switching to
            // "b", gives false here.
            final boolean isCurrentCache = null != filename && filename.equals(currentFilename);
            if ("com.raldevel.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.raldevel.roro.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.raldevel.roro.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending, so a download call made while this runs returns
                        // early.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // A separate if, not else-if, but the actions differ, so at most one branch runs for
            // each intent.
            if ("com.raldevel.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.raldevel.roro.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.raldevel.roro.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.raldevel.roro.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentToSend = intent.getParcelableExtra
                                    ("com.raldevel.roro.extra.AUTOPLAY_INTENT");
                            if (null != intentToSend) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as done.
                                    intentToSend.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the URI leaves the set, since afterwards isPending would be
                        // false.
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Once the count reaches zero, the changed map is saved and then
                                // the foreground state is dropped.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file; let the updater record it there.
                    if (!isCurrentCache) {
                        final String path = intent.getStringExtra("com.raldevel.roro.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()
                                ) {
                            final Intent startServiceIntent = new Intent(
                                    "com.raldevel.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                startServiceIntent.putExtras(intent.getExtras());
                            }
                            startServiceIntent.putExtra("com.raldevel.roro.extra.AUDIO_CACHE_FILENAME", filename);
                            startServiceIntent.putExtra("com.raldevel.roro.extra.KEY", fromUri);
                            startServiceIntent.putExtra("com.raldevel.roro.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, startServiceIntent);
                        }
                    }
                }
            } else if ("com.raldevel.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.raldevel.roro.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        long bytes = intent.getLongExtra("com.raldevel.roro.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.raldevel.roro.extra.TOTAL_BYTES", 0);
                        String file = intent.getStringExtra("com.raldevel.roro.extra.TO_PATH");
                        String toFileName = null != file ? extractFileName(file) : "";
                        Notification notification = getNotificationBuilder().setContentText(toFileName)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Posted under the same id as startForeground, so it replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.raldevel.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.raldevel.roro.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        // A cancel only changes the status; no broadcast of its own is sent.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean decrement = isCurrentCache || isPending(fromUri);

                        if (null != pendingUrls) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.raldevel.roro.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.raldevel.roro.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra("com.raldevel.roro.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on; otherwise the bare
                        // error broadcast goes out.
                        if (null != message && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = isCurrentCache || isPending(fromUri);
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file currently being saved. Each outcome clears savingFilename
     * and then starts any queued load. Only SAVED moves lastSaveTime, so after a cancel or error
     * the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.raldevel.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        // savingFilename was cleared just above; otherwise startLoaderFor would
                        // see the same name still saving and queue the load again.
                        startLoaderFor(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.raldevel.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoaderFor(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.raldevel.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoaderFor(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With the MERGE_AND_DELETE extra, a loaded file is absorbed
     * into the current cache and missing files are flagged in preferences, while errors are
     * ignored. Without it, only the loading or current file is handled.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.raldevel.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.raldevel.roro.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under that name and merges the current map
                        // into it; if none is registered, selectCache starts a fresh map and
                        // another load.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.raldevel.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.raldevel.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                // For a merge load a missing file is only recorded; the user-visible error is
                // reserved for the file being loaded.
                if (intent.getBooleanExtra("com.raldevel.roro.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.raldevel.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
                if (!intent.getBooleanExtra("com.raldevel.roro.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
     * that finished for a cache file other than the current one. SAVED always broadcasts
     * DOWNLOADED and triggers autoplay. For every outcome, the key leaves the pending set and the
     * counter goes down only if the key was still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.raldevel.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.raldevel.roro.extra.KEY");
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra("com.raldevel.roro.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.raldevel.roro.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentToSend = intent.getParcelableExtra
                                ("com.raldevel.roro.extra.AUTOPLAY_INTENT");
                        if (null != intentToSend) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Checked before removal; a key already cleared by the downloader receiver is
                    // not counted twice.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.raldevel.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel only releases the pending entry and its share of the foreground count;
                // nothing is broadcast.
                String key = intent.getStringExtra("com.raldevel.roro.extra.KEY");
                if (null != key && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.raldevel.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancels here; no error broadcast is sent for them.
                String key = intent.getStringExtra("com.raldevel.roro.extra.KEY");
                if (null != key && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
