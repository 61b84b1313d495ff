package com.dorbetix.dorbetix.ui.registration

/**
 * Private to this file, so no other file can reference it.
 */
private const val EDIT_PHONE = "EDIT_PHONE"
