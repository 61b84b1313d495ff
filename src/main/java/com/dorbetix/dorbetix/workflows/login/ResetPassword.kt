/*
 * Event object that moves the machine from SHOW_LOGIN or SHOW_RESET_PASSWORD to
 * SHOW_FORGOT_PASSWORD.
 */
package com.dorbetix.dorbetix.workflows.login

object ResetPassword
