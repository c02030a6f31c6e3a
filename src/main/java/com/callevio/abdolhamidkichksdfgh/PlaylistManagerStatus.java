/*
 * Loading, saving and expanding each have a running value, an outcome and an error value; loading
 * and expanding can also be cancelled.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * What a playlist manager is doing or last did. Stored and broadcast by name().
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    STALE,
    NOT_FOUND,
    FRESH,
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING
}
