/*
 * Ride availability value rideEnabled carries: footer text and enabled flag.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

open class ServiceAreaBase(open val footerText: String?, open val enabled: Boolean = true)
