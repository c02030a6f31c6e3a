/*
 * Values are stored by name, so renaming one makes earlier saved settings no longer match.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * How a track is played by default; stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
