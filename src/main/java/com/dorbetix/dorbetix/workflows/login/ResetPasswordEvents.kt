/*
 * Callback interface the reset-password presenter uses to reach LoginWorkflow.
 */
package com.dorbetix.dorbetix.workflows.login

interface ResetPasswordEvents {
    fun onResetSubmitClicked()
}
