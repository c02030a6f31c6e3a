/*
 * Reads tags off the main thread with MediaMetadataRetriever and builds a TrackInfo. The result
 * goes to the listener on the main thread, or null when the retriever rejects the source.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets, then closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length mark the asset's bytes
            // within the file behind it.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and on failure alike; an IOException from close is
            // only printed.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackLoaded(trackInfo);
    }
}
