/*
 * Memberless singleton marked VisibleForTesting; one instance shared by all references.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

import androidx.annotation.VisibleForTesting

@VisibleForTesting
object TypeOfDamage
