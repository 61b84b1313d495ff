/*
 * Holds the rental detail records returned by a rental list request.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RentalListResponse(
    val results: List<RentalDetailResponse>
)
