/*
 * Lists the states of loading, expanding and saving, each with a running value, its outcomes and
 * an error value, plus UNKNOWN.
 */
package com.mivorio.dev710696.app786578;

/**
 * Status of a playlist manager's last job. The names are stored in preferences: renaming one
 * breaks stored values.
 */
public enum LoadStatus {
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
