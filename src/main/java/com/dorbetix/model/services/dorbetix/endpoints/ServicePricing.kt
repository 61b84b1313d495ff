/*
 * One pricing option, pairing an id with an integer duration and price.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class ServicePricing(
    val id: String,
    val duration: Int,
    val price: Int
)
