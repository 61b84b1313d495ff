/*
 * Callbacks the login presenter calls on success or a reset-password tap.
 */
package com.dorbetix.dorbetix.workflows.login

interface LoginEvents {

    fun onLoginSuccess()

    fun onResetPwdClicked()

}
