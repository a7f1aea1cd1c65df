package com.obmeren.badshahheartless;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback hears on the main thread whether every file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onResult(success);
        }
    }

    public interface DeleteCallback {
        void onResult(boolean success);
    }
}
