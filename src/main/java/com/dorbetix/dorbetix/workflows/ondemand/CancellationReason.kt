/*
 * Empty internal singleton; the presenter imports the endpoints CancellationReason type
 * explicitly.
 */
package com.dorbetix.dorbetix.workflows.ondemand

internal object CancellationReason
