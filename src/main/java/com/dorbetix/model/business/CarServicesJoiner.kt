/*
 * Joins service names with commas; a single name passes through unchanged.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

object CarServicesJoiner : Function<List<String>, String> {
    override fun apply(it: List<String>) = if (it.size == 1) it[0] else it.joinToString(",")
}
