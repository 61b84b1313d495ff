/*
 * Enumerates car states, with UNKNOWN for anything that fits none of the others.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class CarStatus {
	FREE,
	RESERVED,
	BOOKED,
	BOOKED_PARKED,
	SERVICE_BLOCK_RESERVED,
	SERVICE_BLOCK_BOOKED,
	UNRESPONSIVE,
	BLOCKED,
	UNKNOWN
}
