/*
 * Stored by name, so renaming or removing a constant breaks reading values stored under the old
 * name.
 */
package com.lanvelin.laguminang;

/**
 * The status of the playlist manager, stored by name in its SharedPreferences.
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
