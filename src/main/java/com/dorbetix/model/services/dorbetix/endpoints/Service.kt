/*
 * Holds one service: its id, type and name, on/off flags, its pricing options, and which rental
 * kinds it supports.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class Service(
    val serviceId: Int,
    val type: String,
    val serviceName: String,
    val exclusive: Boolean,
    val enabled: Boolean,
    val pricing: List<ServicePricing>,
    val onDemandRentalSupported: Boolean,
    val scheduledRentalSupported: Boolean
)
