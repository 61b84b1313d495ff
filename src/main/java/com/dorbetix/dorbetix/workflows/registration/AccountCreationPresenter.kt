package com.dorbetix.dorbetix.workflows.registration

const val FIRST_NAME = "first name"
const val LAST_NAME = "last name"

/**
 * Keys for storing the selected view and new account, kept private to this file.
 */
private const val STATE_SELECTED_VIEW = "SELECTED_VIEW"
private const val STATE_NEW_ACCOUNT = "NEW_ACCOUNT"
