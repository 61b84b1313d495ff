/*
 * Holds one cancellation reason's name and description, both non-null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class CancellationReason(val name: String, val description: String)
