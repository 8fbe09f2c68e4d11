package com.mivorio.dev722938.app820717;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener, on the main thread, whether it went.
 */
public class FileRemovalTask extends AsyncTask<String, Void, Boolean> {

    public interface RemovalListener {
        void onRemoved(boolean success);
    }

    private final RemovalListener listener;

    public FileRemovalTask(RemovalListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onRemoved(success);
    }
}
