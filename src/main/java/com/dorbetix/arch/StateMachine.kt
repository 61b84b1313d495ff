@file:JvmName("StateMachineKt")

package com.dorbetix.arch

import androidx.annotation.VisibleForTesting
import kotlin.reflect.KClass

// Default Action does nothing
val emptyAction: (Any) -> Unit = {}

// A logger (for overridability)
var stateMachineLogger: (String, String) -> Unit = { _, _ -> }

/**
 * The simplest use-case for State Machine is a Transition.
 *
 * A Transition defines the states it operates between and which
 * Event Type will cause the Transition.
 *
 * @param from The State to transition from. Usually a `sealed`
 * class
 *
 * @param to The State to transition to.
 *
 * @param eventClass A class of Event required for transition.
 * Events should have some data, like `Success(resp)` or `Fail(err)`
 *
 */

fun <E : Any> transition(
    from: Any,
    eventClass: KClass<E>,
    to: Any,
): StateMachineElement<E> = StateMachineElement(
    transition = Transition(
        from,
        to,
        eventClass,
    ),
)

/**
 * An entry triggers a callback whenever the State Machine
 * enters the given state because of an Event of the given type.
 *
 * @param to The State to enter.
 *
 * @param eClass The EventType that caused you to enter.
 *
 */
fun <E : Any> onEntry(
    to: Any,
    eClass: KClass<E>,
    callback: (E) -> Unit,
): StateMachineElement<E> {
    // Fires only when the event's runtime class is exactly eClass; a subclass event does not
    // trigger it.
    val entry = Entry(to, eClass)
    entry.onEntryWithEvent = callback
    return StateMachineElement(entry = entry)
}

/**
 * An entry triggers a callback whenever the State Machine
 * enters the given state, regardless of the Event.
 *
 * @param to The State to enter.
 *
 */
fun onEntry(
    to: Any,
    callback: () -> Unit,
): StateMachineElement<*> {
    // A null eventType means this callback runs for every event that lands in the state, including
    // a transition back to itself.
    val entry = Entry<Any, Any>(to)
    entry.onEntry = callback
    return StateMachineElement(entry = entry)
}

/**
 * Sets a condition on the element's Transition. The Transition's
 * action is only performed when the callback returns true for the Event.
 * Has no effect if the element holds no Transition.
 */
fun <E : Any> StateMachineElement<E>.onlyIf(
    callback: (E) -> Boolean,
): StateMachineElement<E> {
    // Only gates the action: when this returns false the state still changes and entries still
    // run.
    transition?.let {
        it.onlyIf = callback
    }
    return this
}

/**
 * Sets the action that is called with the Event when the element's
 * Transition is taken. Has no effect if the element holds no Transition.
 */
infix fun <E : Any> StateMachineElement<E>.doAction(
    callback: (E) -> Unit,
): StateMachineElement<E> {
    // Replacing emptyAction makes onEvent report DID_ACTION whenever onlyIf passes, even if the
    // callback does nothing.
    transition?.let {
        it.doAction = callback
    }
    return this
}

/**
 * The same as [StateMachineElement.doAction], called with the element as its first argument:
 * `doAction(transition(from, Event::class, to)) { ... }`.
 */
@JvmName("doActionOf")
fun <E : Any> doAction(
    element: StateMachineElement<E>,
    callback: (E) -> Unit,
): StateMachineElement<E> = element.doAction(callback)

class StateMachine<S>(
    private val tag: String,
    initialState: S,
    vararg elements: StateMachineElement<*>,
) {
    var currentState: S = initialState
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        set

    private val transitions = mutableListOf<Transition<S, Any>>()
    private val entries = mutableListOf<Entry<S, Any>>()

    init {
        // Elements are stored with their event types erased to Any
        @Suppress("UNCHECKED_CAST")
        elements.forEach {
            it.transition?.let { trans ->
                transitions.add(trans as Transition<S, Any>)
            }
            it.entry?.let { entry ->
                entries.add(entry as Entry<S, Any>)
            }
        }
    }

    /**
     * The cast is unchecked under erasure, so a wrong value is accepted here and fails only where
     * it is later used as S.
     */
    fun restoreState(state: Any) {
        @Suppress("UNCHECKED_CAST")
        currentState = state as S
    }

    /**
     * Only the first transition in element order whose from equals the current state and whose
     * event class matches exactly is taken.
     */
    fun onEvent(event: Any): EventResult {
        // Find the current Transition
        val maybeTrans = transitions.firstOrNull {
            (it.from == currentState && it.event == event::class)
        }

        // If there isn't one, log there is none and return NO_TRANSITION
        if (maybeTrans == null) {
            stateMachineLogger(tag, "${event::class.simpleName}: $currentState !! NO TRANSITION")
            return EventResult.NO_TRANSITION
        }

        // Log and transition
        stateMachineLogger(tag, "${event::class.simpleName}: ${maybeTrans.from} -> ${maybeTrans.to}")
        // The state changes before onlyIf is checked, so a false onlyIf still moves the machine.
        currentState = maybeTrans.to
        var result = EventResult.NO_ACTION

        // Check whether onlyIf passed
        if (maybeTrans.onlyIf(event)) {
            // Do Action
            maybeTrans.doAction(event)
            // Identity check against the shared default: any assigned callback, even an empty one,
            // counts as an action.
            if (maybeTrans.doAction != emptyAction) {
                result = EventResult.DID_ACTION
            }
        }

        // Check whether we have an onEntry for the new state
        entries.filter { it.to == currentState }
            .forEach {
                // Entries for the new state run even when the state is unchanged or onlyIf failed.
                if (it.eventType == event::class) {
                    it.onEntryWithEvent(event)
                    result = EventResult.DID_ACTION
                } else if (it.eventType == null) {
                    it.onEntry()
                    result = EventResult.DID_ACTION
                }
            }
        return result
    }
}
