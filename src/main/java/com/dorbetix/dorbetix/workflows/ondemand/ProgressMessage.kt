/*
 * Pairs a ProgressResult with an optional, mutable message that defaults to null.
 */
package com.dorbetix.dorbetix.workflows.ondemand

data class ProgressMessage(val result: ProgressResult, var message:String? = null)
