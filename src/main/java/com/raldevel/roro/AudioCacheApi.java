package com.raldevel.roro;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes on it.
 */
public interface AudioCacheApi {

    /**
     * Hears every status change of an item of the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean override, boolean playOnFinish, PendingIntent playIntent);

    boolean downloadDefault(String fromUri);

    boolean delete(String fromUri);

    CacheItem getItem(String key);

    boolean isReady(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileNameFor(String fromUri);

    String getCacheDirectory();

    /**
     * The count is in bytes, while setProgressWithStatus takes a percentage for the same item.
     */
    void setProgress2(String key, int bytes);

    void setProgressWithStatus(String key, int percentage, CacheItem.Status s);

    void setCacheFlag(String key, boolean cached);

    void setStatus(String key, CacheItem.Status status);

    void setStatusListener(StatusListener listener);
}
