/*
 * Takes a uri on a background thread, opens it with MediaMetadataRetriever and an empty header
 * map, and hands the resulting TrackInfo to the listener in onPostExecute on the main thread. A
 * source the retriever rejects yields null instead. The retriever is released on both paths.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its server.
 */
public class ShoutcastFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public ShoutcastFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // TrackInfo reads every tag here, before the finally block releases the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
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
