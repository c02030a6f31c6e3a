/*
 * Reads artist, album and year once, from a retriever whose source is already set, and turns each
 * absent tag into "" so readers never see null. The object keeps no reference to the retriever
 * afterwards.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
