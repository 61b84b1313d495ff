/*
 * Contract for one map mode. MapStateDirector copies zoom, visibleRegion and isAutoCenter into a
 * stage, starts it with the previous stage's MapState, subscribes to its four action streams,
 * forwards events and calls finish when leaving.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.business.ActiveFilters
import io.reactivex.Observable

interface MapStage {
    var visibleRegion: VisibleRegion?
    val filterVisibility: Int
    var isAutoCenter: Boolean
    fun start(prev: MapState? = null)
    fun state(): MapState?
    fun onEvent(event: MapEvent)
    fun finish()
    fun markers(): Observable<MarkerAction>
    fun lines(): Observable<LineAction>
    fun camera(): Observable<CameraAction>
    fun boundaries(): Observable<BoundaryAction>
    var zoom: Float
    fun setActiveFilters(activeFilters: ActiveFilters) {}
}
