/*
 * Declares an empty internal singleton with no members or state.
 */
package com.dorbetix.dorbetix.workflows.profile

internal object MyTrips
