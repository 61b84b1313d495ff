/*
 * States the login workflow's state machine moves between, starting at START.
 */
package com.dorbetix.dorbetix.workflows.login

enum class State {
    START,
    PRE_LOGIN,
    SHOW_LOGIN,
    SUCCESS,
    SHOW_FORGOT_PASSWORD,
    SHOW_RESET_PASSWORD,
    SHOW_REGISTER,
    FINISH
}
