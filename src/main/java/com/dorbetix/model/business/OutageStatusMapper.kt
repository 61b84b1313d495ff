/*
 * Reduces outage incidents to one flag: it takes the incident with the earliest createdAt and that
 * incident's first update, then reports true if any affected component's newStatus is
 * major_outage.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.parseUtcDate

import io.reactivex.functions.Function

internal object OutageStatusMapper :
    Function<List<OutageIncidentModel>, Boolean> {
    override fun apply(outages: List<OutageIncidentModel>): Boolean {
        // An empty incident list, or an incident with no updates, makes first() throw
        // NoSuchElementException.
        var incidentList = outages.sortedBy { it.createdAt.parseUtcDate() }.first()
            .incidentUpdates.map { incidentUpdates ->
            incidentUpdates.affectedComponents.sortedBy { incidentComponent ->
                incidentComponent.newStatus
            }
        }.first()
        return incidentList.map { it.newStatus }.contains("major_outage")
    }
}
