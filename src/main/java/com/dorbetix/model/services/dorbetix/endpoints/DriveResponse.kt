/*
 * Holds the list of DriveCarResponse results from a response body; the list may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class DriveResponse(
        val results: List<DriveCarResponse>?
)
