package com.dorbetix.dorbetix.ui.login

/**
 * These tags are file-private, so only this file can refer to them.
 */
private const val PASSWORD_CHANGED = "PASSWORD_CHANGED"
private const val PASSWORD_RESET = "PASSWORD_RESET"
