package com.dorbetix.arch

import kotlin.reflect.KClass

/**
 * A Transition describes the change from one state to another.
 * It defines which events will trigger the transition and
 * what State to transition to.
 *
 * @param from The State to transition from. Usually a `sealed`
 * class
 *
 * @param to The State to transition to.
 *
 * @param event A class of Event required for transition.
 * Events should have some data, like `Success(resp)` or `Fail(err)`
 *
 */
class Transition<S, E : Any>(
    val from: S,
    val to: S,
    val event: KClass<E>,
) {

    /**
     * @param onlyIf Some Transitions have precursors that would stop
     * the action from happening. (For instance, device in some
     * wrong state triggers different actions).
     */
    var onlyIf: (E) -> Boolean = { true }

    // Action associated with this transition event.
    var doAction: (E) -> Unit = emptyAction

    /**
     * Shows only the event class and the two states; the onlyIf and doAction callbacks are left
     * out.
     */
    override fun toString(): String {
        return "When [$event], go from: [$from] -> to: + [$to]"
    }
}
