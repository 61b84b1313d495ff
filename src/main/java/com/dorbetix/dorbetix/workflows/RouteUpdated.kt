/*
 * Field-less singleton GlobalEvent; identity and type checks both match.
 */
package com.dorbetix.dorbetix.workflows

object RouteUpdated: GlobalEvent()
