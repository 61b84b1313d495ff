/*
 * Value holder that carries a single rental id.
 */
package com.dorbetix.dorbetix.workflows.ondemand

class Ended(val rentalId: String)
