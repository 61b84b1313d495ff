package com.dorbetix.model.services.dorbetix.endpoints

/**
 * state is nullable, so callers must handle a trip without one.
 */
data class ActiveTrip(val id: Int, val state: String?)
