/*
 * PIN-related event kinds, with UNKNOWN as a catch-all value.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class PINEvent {
	PIN_REQUEST, PIN_REVOKE, PIN_BLOCK, UNKNOWN
}
