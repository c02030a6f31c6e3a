/*
 * Callback through which a background tag lookup delivers its result.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * Receives a file's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackLoaded(TrackInfo trackInfo);
}
