/*
 * Edits which groups of car types are filtered out. ids holds the type ids to hide, seeded from
 * DriveModel's saved filters, and amount counts the groups left unhidden. saveFilter writes both
 * back, where DriveAltPresenter drops cars whose type is in the set.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.business.ActiveFilters
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.services.dorbetix.endpoints.FilterGroup
import com.dorbetix.dorbetix.base.BasePresenter

class FilterPresenter(
        private val driveModel: DriveModel, events: Events): BasePresenter<FilterPresenter.Events>(events) {
    interface Events {
        fun closeFilter()
    }

    val filterGroups: List<FilterGroup> = driveModel.filterGroups
    val ids: MutableSet<Int> = mutableSetOf()
    var amount: Int = filterGroups.size

    init {
        val (filters, amount) = driveModel.activeFilters
        ids.addAll(filters)
        this.amount = amount ?: filterGroups.size
    }

    fun containsSet(ids: Set<Int>, first: Boolean): Boolean {
        val contains = this.ids.containsAll(ids)
        if (first) return contains
        // Toggle: a fully contained group is removed and true returned. Otherwise the group is
        // added and false returned, unless amount is 1, in which case nothing changes and true is
        // returned. Example: 3 groups and empty ids; toggling {1, 2} adds both, amount becomes 2,
        // and the call returns false.
        return if (contains) {
            this.ids.removeAll(ids)
            amount++
            true
        } else {
            // the last remaining group can't be filtered out
            if (amount == 1) return true
            this.ids.addAll(ids)
            amount--
            false
        }
    }

    fun clearFilter() {
        ids.clear()
        amount = filterGroups.size
    }

    fun saveFilter() {
        // A null amount stands for all groups shown, which init reads back as filterGroups.size.
        driveModel.activeFilters = ActiveFilters(ids, if(amount == filterGroups.size) null else amount)
        handler.closeFilter()
    }

}
