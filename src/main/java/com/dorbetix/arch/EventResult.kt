package com.dorbetix.arch

/**
 * When a StateMachine receives an Event, the
 * evaluation can have one of 3 results:
 *
 * Either it actually performs an Action as the result
 * of the transition, or it transitions to a future
 * state without any additional action, or there is no
 * transition for the event in the current state.
 */
enum class EventResult {
    NO_TRANSITION,
    NO_ACTION,
    /**
     * Also returned when an entry for the new state runs, even without a transition action.
     */
    DID_ACTION,
}
