/*
 * Declares an empty object, visible only within this module, holding no state.
 */
package com.dorbetix.dorbetix.workflows.ride

internal object Ended
