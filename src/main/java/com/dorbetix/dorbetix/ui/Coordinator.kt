/*
 * Declares the contract a UI coordinator fulfils: it streams workflow requests and global events
 * as observables, receives global events, and renders the screen for a presenter key.
 */
package com.dorbetix.dorbetix.ui

import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.KeyAndArg
import com.dorbetix.dorbetix.workflows.PresenterKey

import io.reactivex.Observable

interface Coordinator {
    fun workflows(): Observable<KeyAndArg>
    fun globalEvents(): Observable<GlobalEvent>
    fun onGlobalEvent(globalEvent: GlobalEvent)

    /**
     * Rendering is declared to possibly throw reflection instantiation errors.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun render(key: PresenterKey)
}
