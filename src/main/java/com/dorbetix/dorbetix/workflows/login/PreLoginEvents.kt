/*
 * Callbacks PreLoginPresenter sends to LoginWorkflow after logging its analytics.
 */
package com.dorbetix.dorbetix.workflows.login

interface PreLoginEvents {
    fun onJoinNow()
    fun onSignIn()
}
