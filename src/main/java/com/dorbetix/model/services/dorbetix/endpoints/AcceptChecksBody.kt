/*
 * Request body naming one reservation event and the checks accepted for it.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class AcceptChecksBody(val reservationEventId: String, val acceptedChecks: List<String>)
