/*
 * Lists the in-progress, finished, cancelled and failed states of loading, expanding and saving a
 * playlist.
 */
package com.valraro.mczaac;

/**
 * What the playlist manager last did with a playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
