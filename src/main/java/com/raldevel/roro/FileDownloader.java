/*
 * Runs one HTTP GET per start intent on the IntentService worker thread, streaming the body into
 * TO_PATH and reporting each stage as a local broadcast. Requests queue and run one at a time;
 * onDestroy sets a flag that the copy loop polls between reads. Every report goes through
 * broadcast, which appends the start intent's extras, so a receiver can match it to its request by
 * FROM_URI or TO_PATH.
 */
package com.raldevel.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into the file TO_PATH, one request after another, and reports through local
 * broadcasts that carry the start intent's extras: DOWNLOADING, PROGRESS, DOWNLOADED, and ERROR
 * or CANCELLED, after which no file is left.
 */
public class FileDownloader extends IntentService {

    /**
     * Minimum gap between PROGRESS broadcasts, so a fast stream sends at most about two per
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set when the service is destroyed, so the running download stops.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String fromUri = intent.getStringExtra("com.raldevel.roro.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.raldevel.roro.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.raldevel.roro.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code but 200, such as 206 or 404, ends here
            // with ERROR before the file is opened, so nothing at TO_PATH is touched.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.raldevel.roro.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" checks "audio/mpeg" against the list, so the list's entries must be
            // lowercase to match.
            if (null != type && null != refused && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type + " for " + fromUri);
                return;
            }
            long total = connection.getContentLengthLong();
            broadcast(new Intent("com.raldevel.roro.FileDownloader.broadcast.DOWNLOADING"), intent);
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a destroy stops the copy at the next
                // chunk boundary; a read already blocked finishes first.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; with chunks
                    // arriving every 100 ms, later reports fall on about every fifth chunk.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(new Intent("com.raldevel.roro.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.raldevel.roro.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.raldevel.roro.extra.TOTAL_BYTES", total), intent);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                broadcast(new Intent("com.raldevel.roro.FileDownloader.broadcast.CANCELLED"), intent);
            } else {
                broadcast(new Intent("com.raldevel.roro.FileDownloader.broadcast.DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            // Reached by a bad URL, a failed connection, or a read or write error; whatever is at
            // TO_PATH is deleted and the exception text becomes ERROR_MESSAGE.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent startIntent, String message) {
        broadcast(new Intent("com.raldevel.roro.FileDownloader.broadcast.ERROR")
                .putExtra("com.raldevel.roro.extra.ERROR_MESSAGE", message), startIntent);
    }

    private void broadcast(Intent intent, Intent startIntent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
