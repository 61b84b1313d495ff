package com.dorbetix.arch

import androidx.annotation.VisibleForTesting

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
