/*
 * Remote-control command outcomes that RemoteControlEvent parses by name, with UNKNOWN as the
 * fallback.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class RemoteControlResult {
	SUCCESS,
	FAILED,
	REJECTED,
	TIMEDOUT,
	REQUESTED,
	UNKNOWN
}
