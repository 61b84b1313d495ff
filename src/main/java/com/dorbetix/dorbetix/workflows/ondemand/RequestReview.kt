/*
 * Wraps a single read-only rental id, visible only within this module.
 */
package com.dorbetix.dorbetix.workflows.ondemand

internal class RequestReview (val rentalId: String)
