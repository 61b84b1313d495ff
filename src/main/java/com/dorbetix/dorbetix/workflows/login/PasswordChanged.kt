/*
 * Event object that moves the login state machine from START to SHOW_RESET_PASSWORD.
 */
package com.dorbetix.dorbetix.workflows.login

object PasswordChanged
