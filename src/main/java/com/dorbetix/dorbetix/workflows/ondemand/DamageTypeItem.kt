/*
 * Pairs a damage type name with its selection state, compared by value.
 */
package com.dorbetix.dorbetix.workflows.ondemand

data class DamageTypeItem(val name: String, val isSelected: Boolean)
