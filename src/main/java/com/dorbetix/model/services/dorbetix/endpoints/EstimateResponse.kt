/*
 * Pairs an ETA in whole seconds with a long tick value.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class EstimateResponse(val etaInSeconds: Int, val tick: Long)
