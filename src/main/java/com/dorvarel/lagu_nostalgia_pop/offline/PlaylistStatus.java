package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * The statuses that the playlist services set.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	/**
	 * Each phase, loading, expanding and saving, has its own in-progress and outcome values.
	 */
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
