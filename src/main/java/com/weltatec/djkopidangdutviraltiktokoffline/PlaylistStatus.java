/*
 * States a playlist manager stores and broadcasts: loading, expanding and saving, each with its
 * outcomes.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * The step a playlist manager is at, or how its last step ended.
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
