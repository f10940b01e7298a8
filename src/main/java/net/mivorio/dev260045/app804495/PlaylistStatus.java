package net.mivorio.dev260045.app804495;

/**
 * The state of a playlist manager's latest load, expand or save. The managers store it by name in
 * their shared preferences and send it with their broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
