package com.dorbetix.arch

import kotlin.reflect.KClass

/**
 * This class is for advanced use cases where you might
 * need additional dependencies when reaching a State
 *
 * An Entry can be added to a State Machine using the
 * `onEntry` Element function.
 *
 * @param to The State you will be entering
 * @param eventType The event type that caused this (null if it wasn't caused by an Event)
 */
class Entry<S, E : Any>(val to: S, val eventType: KClass<E>? = null) {
    /**
     * Runs only when this Entry has no eventType, for any event that lands in the state.
     */
    var onEntry: () -> Unit = {}
    /**
     * Runs only when the event's runtime class equals eventType exactly; subclasses do not match.
     */
    var onEntryWithEvent: (E) -> Unit = {}
}
