package com.zenreVex.laguaremafc2018;

/**
 * State of a playlist manager's last load, expand or save; the managers keep its name in their
 * preferences and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * The names are stored in preferences and sent in broadcasts, so renaming a constant changes
	 * them.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
