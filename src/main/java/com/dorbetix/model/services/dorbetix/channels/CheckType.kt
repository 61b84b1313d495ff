/*
 * Remote-control commands that RemoteControlEvent matches by name, with UNKNOWN as the fallback.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class CheckType {
	LOCK,
	UNLOCK,
	LOCK_PARK,
	LOCK_END_TRIP,
	UNKNOWN
}
