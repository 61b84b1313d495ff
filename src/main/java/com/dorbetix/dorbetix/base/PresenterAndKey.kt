/*
 * Pairs a presenter of any type argument with its key; being a data class gives it value equality.
 */
package com.dorbetix.dorbetix.base

import com.dorbetix.dorbetix.workflows.PresenterKey

data class PresenterAndKey(val presenter: BasePresenter<*>, val key: PresenterKey)
