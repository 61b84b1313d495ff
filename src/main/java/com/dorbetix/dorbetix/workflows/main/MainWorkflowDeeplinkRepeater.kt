/*
 * Repeat handler for a Flowable's repeatWhen: it passes 3 and 1 to repeatHandler and returns the
 * stream that repeatHandler builds.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.util.repeatHandler

import io.reactivex.Flowable
import io.reactivex.functions.Function

import org.reactivestreams.Publisher

internal object MainWorkflowDeeplinkRepeater : Function<Flowable<Any>, Publisher<*>> {

    override fun apply(repeat: Flowable<Any>) = repeat.repeatHandler(3, 1)
}
