/*
 * Wraps one immutable integer, idResource, in a module-internal class with no behavior.
 */
package com.dorbetix.dorbetix.workflows.schedule

internal class Route(val idResource: Int)
