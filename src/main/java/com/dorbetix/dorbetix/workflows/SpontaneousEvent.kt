/*
 * Payload-free singleton GlobalEvent; every occurrence is one shared object.
 */
package com.dorbetix.dorbetix.workflows

object SpontaneousEvent: GlobalEvent()
