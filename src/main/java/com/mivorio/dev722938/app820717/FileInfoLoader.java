/*
 * Reads a local file's tags into a TrackInfo in doInBackground and hands it to the listener in
 * onPostExecute, with info carrying the result between the two calls.
 */
package com.mivorio.dev722938.app820717;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local file, executed with its path.
 */
public class FileInfoLoader extends TrackInfoTask<String> {

    private final TrackInfoListener listener;
    private TrackInfo info;

    public FileInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The inner finally releases the retriever even when a step throws, and the outer
            // catch turns any failure into a null result.
            try {
                retriever.setDataSource(paths[0]);
                info = TrackInfo.read(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            info = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(info);
    }
}
