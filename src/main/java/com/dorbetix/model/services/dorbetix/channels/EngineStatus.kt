/*
 * Engine started and stopped states, with UNKNOWN for anything else.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class EngineStatus {
	ENGINE_STARTED,
	ENGINE_STOPPED,
	UNKNOWN
}
