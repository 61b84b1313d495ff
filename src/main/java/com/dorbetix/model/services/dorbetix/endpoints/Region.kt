/*
 * Region record where service is required and every other property is nullable.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class Region (
    val id: Int?,
    val shape: Shape?,
    val serviceable: Boolean?,
    val restriction: String?,
    val service: Int,
    val station: String?
)
