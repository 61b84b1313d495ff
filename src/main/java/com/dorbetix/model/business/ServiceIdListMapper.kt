/*
 * Reduces a list of shared services to their ids, keeping order and duplicates; an empty list
 * gives an empty list.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.SharedService
import io.reactivex.functions.Function

object ServiceIdListMapper : Function<List<SharedService>, List<String>> {
    override fun apply(response: List<SharedService>) = response.map { it.id }
}
