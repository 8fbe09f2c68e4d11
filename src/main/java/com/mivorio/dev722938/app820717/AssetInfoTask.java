/*
 * Reads tags from the region of an asset that the descriptor's offset and length mark out.
 * doInBackground stores the result, or null on any RuntimeException, in info. It then always
 * releases the retriever and closes the descriptor. onPostExecute hands info to the listener.
 */
package com.mivorio.dev722938.app820717;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;
    /**
     * Written by doInBackground and read by onPostExecute; null means the read failed.
     */
    private TrackInfo info;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(),
                    fds[0].getLength());
            info = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            info = null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            // Closed in finally, so it is closed on success and on failure alike.
            try {
                fds[0].close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(info);
    }
}
