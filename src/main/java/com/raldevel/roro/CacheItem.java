package com.raldevel.roro;

/**
 * One URI of the audio cache: the name of its file in the cache directory, whether that file is
 * downloaded, and where its download stands.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" means no file. deleteFile and getFilePath test for it.
     */
    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    /**
     * This holds bytes after setProgress and a percentage after setProgressAndStatus.
     */
    public int progress;

    /**
     * The item answered for a URI that the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a fresh item, so a caller changing it affects no one else.
        return new CacheItem();
    }
}
