/*
 * Door lock states that RemoteControlEvent parses by name, with UNKNOWN covering missing or
 * unmatched values.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class DoorStatus {
	LOCKED,
	UNLOCKED,
	UNKNOWN
}
