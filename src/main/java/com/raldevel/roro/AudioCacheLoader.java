package com.raldevel.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without sending any broadcast.
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra("com.raldevel.roro.extra.FILENAME");
        String result;
        try {
            // If load throws, nothing is registered under the name, so any map already registered
            // there stays.
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.raldevel.roro.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.raldevel.roro.extra.FILENAME", filename);
        // The flag is passed through unchanged and defaults to false. The loader itself never
        // merges or deletes anything.
        broadcastIntent.putExtra("com.raldevel.roro.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.raldevel.roro.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
