package com.dorbetix.arch

/**
 * A [StateMachineElement] is one step or component of a State Machine.
 *
 * Currently, a StateMachineElement can be either a Transition or an
 * Entry. In most cases, use a Transition, and only an Entry if
 * necessary.
 */
class StateMachineElement<E : Any>(
    val transition: Transition<*, E>? = null,
    val entry: Entry<*, E>? = null,
)
