package com.raldevel.roro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, in the
 * foreground, and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache file service in the foreground, as its start by startForegroundService demands,
     * with a notification on the channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater posts under the same notification id, so both services share one
        // notification slot.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start, before the intent is queued. The foreground
        // demand is met even while an earlier intent is still being handled.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, and this removes the notification
        // with it.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
        // Only a registered map is saved. Nothing is read from disk here, so an unregistered name
        // gives ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (null != cacheMap) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader's and updater's broadcasts, this one carries FILENAME and nothing
        // else.
        Intent broadcastIntent = new Intent("com.raldevel.roro.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
