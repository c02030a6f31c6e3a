/*
 * Holds one parsed status snapshot in immutable fields; the package-private constructor leaves
 * building instances to code in this package. The shared empty instance has every count zero and
 * an empty title. Because empty() always returns that same object, callers can test for it with ==
 * and can read its fields without null checks.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * A live stream's status from its server's SHOUTcast /7.html page. empty() is the one shared
 * "no result".
 */
public class TrackInfoResult {
    private static final TrackInfoResult EMPTY = new TrackInfoResult(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    /**
     * Kept private behind getSongTitle; the empty instance stores "", so the getter returns a
     * string for it too.
     */
    private final String songTitle;

    TrackInfoResult(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfoResult empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
