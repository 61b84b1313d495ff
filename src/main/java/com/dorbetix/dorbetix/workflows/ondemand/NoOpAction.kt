/*
 * An RxJava Action that does nothing when run, for places where an Action is required but no work
 * is needed.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import io.reactivex.functions.Action

internal object NoOpAction: Action {
    override fun run() = Unit
}
