/*
 * Final registration outcomes, each with the analytics screen name logged for it.
 */
package com.dorbetix.dorbetix.workflows.registration

enum class  CompletionStatus(val analyticsName: String) {
    RIDE_ONLY("00-w2-success-ride"),
    UNDER_REVIEW("00-w6-under-review"),
    UNABLE_TO_PROCESS("00-w5-unable-to-process"),
    DRIVE_RIDE("00-w-success")
}
