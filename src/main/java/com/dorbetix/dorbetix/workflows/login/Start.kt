/*
 * Event object that moves the login state machine from START to PRE_LOGIN.
 */
package com.dorbetix.dorbetix.workflows.login

object Start
