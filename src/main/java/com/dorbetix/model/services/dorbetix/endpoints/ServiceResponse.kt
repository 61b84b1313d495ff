/*
 * One page of authorized services, with its paging counters alongside the results list.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class ServiceResponse(
    val next: Int,
    val object_count: Int,
    val page: Int,
    val Page_size: Int,
    val previous: Int,
    val results: List<SharedService>
)
