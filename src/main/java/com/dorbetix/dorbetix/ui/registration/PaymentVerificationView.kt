package com.dorbetix.dorbetix.ui.registration

/**
 * Dialog tag strings; SECURITY_CODE matches the literal in SecurityCodeAction.
 */
private const val ERROR_DIALOG = "error_dialog"
private const val SECURITY_CODE = "security code"
