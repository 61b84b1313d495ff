/*
 * Supplies a new NoSuchElementException on each call, reporting that route details are missing.
 */
package com.dorbetix.model.business

import java.util.NoSuchElementException
import java.util.concurrent.Callable

object NoRouteDetailsError : Callable<Throwable> {
    override fun call() = NoSuchElementException("Route details is not filled in")
}
