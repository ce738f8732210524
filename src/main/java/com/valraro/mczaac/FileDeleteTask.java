/*
 * Runs one file deletion through AsyncTask: its worker thread does the delete, and its main thread
 * hands on the result.
 */
package com.valraro.mczaac;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. No path gives false, and so does a file that is missing or
        // can't be deleted.
        return paths.length > 0 && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
