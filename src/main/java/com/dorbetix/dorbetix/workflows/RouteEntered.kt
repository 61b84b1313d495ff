/*
 * Data-free singleton GlobalEvent; every send reuses the same object.
 */
package com.dorbetix.dorbetix.workflows

object RouteEntered: GlobalEvent()
