/*
 * Carries a single publishable key string in its own type.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class StripeToken(val publishableKey: String)
