/*
 * Declares an internal stateless singleton with no members, usable as a marker value.
 */
package com.dorbetix.dorbetix.workflows.registration

internal object FinalizeRegistration
