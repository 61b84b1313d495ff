/*
 * Declares an empty internal singleton with no state or behaviour.
 */
package com.dorbetix.dorbetix.workflows.ondemand

internal object ReportDamage
