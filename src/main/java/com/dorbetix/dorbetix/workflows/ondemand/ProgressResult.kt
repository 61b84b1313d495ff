/*
 * Enumerates the three outcomes a progress step can report: timeout, success, failure.
 */
package com.dorbetix.dorbetix.workflows.ondemand

enum class ProgressResult {
    TIMEOUT,
    SUCCESS,
    FAILED
}
