package com.ixrador.kidssngoffln;

/**
 * What Audio274002_PlaylistManager is doing, or how its last action ended.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
