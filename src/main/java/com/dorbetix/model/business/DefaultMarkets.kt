/*
 * Builds the built-in list of markets and their services. The calls in getDefaultMarkets use the
 * parameter names of the two private factory functions at the bottom, which turn them into the
 * real Market and Service constructors. For a market, the default flag becomes public, and a
 * trailing bare Boolean becomes enabled, which is true when left out. For a service, deprecated is
 * inverted into enabled, exclusive is set for a perk or for a service that is not the default
 * option, the bare Boolean after the pricing plans becomes onDemandRentalSupported, and
 * scheduledRentalSupported is always false. Reordering a factory's parameters silently changes
 * what these positional flags mean.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.Market
import com.dorbetix.model.services.dorbetix.endpoints.Service
import com.dorbetix.model.services.dorbetix.endpoints.ServicePricing

/**
 * Each call builds new objects, in the order Seattle, Portland, Brooklyn. Seattle and Portland are
 * public and enabled; Brooklyn is neither, because its default is false and its trailing false
 * sets enabled. Through the service factory, service 3 (not deprecated, not the default option, no
 * perk) comes out enabled and exclusive. Service 4 (deprecated, default option) is disabled and
 * not exclusive. Service 99 (deprecated, perk, bare flag false) is disabled, exclusive and has no
 * on-demand rental. Services 12 and 99 share one name, so only the id tells them apart. Only
 * services 3 and 4 carry pricing plans.
 */
fun getDefaultMarkets(): List<Market> = listOf(
        Market(
                id = 1,
                latitude = 47.621183,
                longitude = -122.333100,
                name = "Seattle",
                radius = 30000,
                default = true,
                services = listOf(
                        Service(
                                id = 1,
                                name = "DorbeTix Seattle",
                                type = "carsharing",
                                deprecated = false,
                                defaultOptionInd = true,
                                servicePricingPlans = emptyList(),
                                true,
                                servicePerk = false
                        ),
                        Service(
                                id = 5,
                                name = "DorbeTix Ride Seattle",
                                type = "ridesharing",
                                deprecated = false,
                                defaultOptionInd = true,
                                servicePricingPlans = emptyList(),
                                true,
                                servicePerk = false
                        )
                )
        ),
        Market(
                id = 2,
                latitude = 45.520688,
                longitude = -122.678968,
                name = "Portland",
                radius = 65000,
                default = true,
                services = listOf(
                        Service(
                                id = 2,
                                name = "DorbeTix Portland",
                                type = "carsharing",
                                deprecated = false,
                                defaultOptionInd = true,
                                servicePricingPlans = emptyList(),
                                true,
                                servicePerk = false
                        )
                )
        ),
        Market(
                id = 3,
                latitude = 40.637185,
                longitude = -73.961099,
                name = "Brooklyn",
                radius = 15000,
                default = false,
                services = listOf(
                        Service(
                                id = 3,
                                name = "DorbeTix Brooklyn",
                                type = "carsharing",
                                deprecated = false,
                                defaultOptionInd = false,
                                servicePricingPlans = listOf(
                                    ServicePricing("f17a70b4-9fe9-11e8-98d0-529269fb1459", 60,    2000),
                                    ServicePricing("f17a72ee-9fe9-11e8-98d0-529269fb1459", 180,   5000),
                                    ServicePricing("f17a755a-9fe9-11e8-98d0-529269fb1459", 1440, 11000)
                                ),
                                true,
                                servicePerk = false
                        ),
                        Service(
                                id = 4,
                                name = "DorbeTix The Solaire",
                                type = "carsharing",
                                deprecated = true,
                                defaultOptionInd = true,
                                servicePricingPlans = listOf(
                                        ServicePricing("f17a8f2c-9fe9-11e8-98d0-529269fb1459", 60,    1500),
                                        ServicePricing("f17a9102-9fe9-11e8-98d0-529269fb1459", 180,   5000),
                                        ServicePricing("f17a936e-9fe9-11e8-98d0-529269fb1459", 1440, 11000)
                                ),
                                true,
                                servicePerk = false
                        ),
                        Service(
                                id = 12,
                                name = "Smoketest New York",
                                type = "carsharing",
                                deprecated = true,
                                defaultOptionInd = true,
                                servicePricingPlans = emptyList(),
                                true,
                                servicePerk = false
                        ),
                        Service(
                                id = 99,
                                name = "Smoketest New York",
                                type = "carsharing",
                                deprecated = true,
                                defaultOptionInd = false,
                                servicePricingPlans = emptyList(),
                                false,
                                servicePerk = true
                        )
                ),
                false
        )
)

/**
 * The market as listed above: a default market is a public one, and the last argument tells
 * whether it is enabled.
 */
private fun Market(id: Int, latitude: Double, longitude: Double, name: String, radius: Int, default: Boolean,
                   services: List<Service>, enabled: Boolean = true) =
        Market(id = id, latitude = latitude, longitude = longitude, name = name, radius = radius,
                public = default, services = services, enabled = enabled)

/**
 * The service as listed above: a deprecated one is disabled, one that is not the default option or
 * is a perk is exclusive, and the bare flag after the pricing plans tells whether cars can be
 * rented on demand. None of them can be booked ahead.
 */
private fun Service(id: Int, name: String, type: String, deprecated: Boolean, defaultOptionInd: Boolean,
                    servicePricingPlans: List<ServicePricing>, onDemandRentalSupported: Boolean, servicePerk: Boolean) =
        Service(serviceId = id, type = type, serviceName = name, exclusive = servicePerk || !defaultOptionInd,
                enabled = !deprecated, pricing = servicePricingPlans,
                onDemandRentalSupported = onDemandRentalSupported, scheduledRentalSupported = false)
