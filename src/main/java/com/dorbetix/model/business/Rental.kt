/*
 * Sealed root of rental states, so a when over Rental can be exhaustive.
 */
package com.dorbetix.model.business

sealed class Rental
