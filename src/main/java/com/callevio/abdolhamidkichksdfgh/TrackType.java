/*
 * Classifies a track by where its audio comes from. isLiveStream and isExpandable each hold for
 * exactly one constant, so callers branch on behaviour rather than comparing constants.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * The kind of a track, as named in the Audio940xx_track_types resource arrays.
 */
public enum TrackType {
    /** A file in the app's assets, opened as folder + "/" + uri. */
    ASSET,
    /** A file on a web server; it can be streamed or downloaded into the cache. */
    REMOTE_FILE,
    /** A live stream, with SHOUTcast-style status on its server. */
    LIVE_STREAM,
    /** An M3U or PLS playlist on a web server, expanded into the tracks it lists. */
    REMOTE_PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
        return this == REMOTE_PLAYLIST;
    }
}
