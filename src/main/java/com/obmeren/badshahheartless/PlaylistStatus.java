package com.obmeren.badshahheartless;

/**
 * Status of a playlist manager, persisted under "STATUS" and broadcast as extra STATUS by name().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
}
