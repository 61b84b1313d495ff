/*
 * Declares a singleton object with no members.
 */
package com.dorbetix.dorbetix.workflows.ondemand

internal object LookForDamage
