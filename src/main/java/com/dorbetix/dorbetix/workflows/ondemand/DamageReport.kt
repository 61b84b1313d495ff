/*
 * Holds the chosen damage types plus a free-text note of more details.
 */
package com.dorbetix.dorbetix.workflows.ondemand

internal class DamageReport(val damageTypes: List<String>, val moreDetails: String)
