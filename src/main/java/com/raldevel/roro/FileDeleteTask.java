package com.raldevel.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, and tells the listener on
 * the main thread whether it was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. A file that does not exist gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        listener.onResult(deleted);
    }
}
