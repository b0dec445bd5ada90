package com.raldevel.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: takes the map
 * registered under AUDIO_CACHE_FILENAME, or reads that file, marks KEY downloaded to PATH there,
 * writes the file, and broadcasts SAVED with the start intent's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions return without a broadcast.
        if (null == intent || !"com.raldevel.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.raldevel.roro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.raldevel.roro.extra.KEY");
        String path = intent.getStringExtra("com.raldevel.roro.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its holder sees the update. A map read from
            // the file is dropped after the save.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (null == cacheMap) {
                // A missing file throws FileNotFoundException, which the IOException catch turns
                // into ERROR.
                cacheMap = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
            }
            // setFileName adds KEY if it is absent, and that can evict the eldest item and delete
            // its file.
            cacheMap.setFileName(key, AudioCacheService.extractFileName(path));
            cacheMap.setCached(key, true);
            // A map from load has no status listener, so only a registered map can report this
            // change.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.raldevel.roro.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every start extra is copied, including KEY, PATH and AUDIO_CACHE_FILENAME.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
