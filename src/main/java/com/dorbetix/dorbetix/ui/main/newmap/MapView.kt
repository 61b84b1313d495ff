package com.dorbetix.dorbetix.ui.main.newmap

/**
 * Every constant holds its own name as its value.
 */
private const val DIALOG_ACCOUNT_BLOCKED = "DIALOG_ACCOUNT_BLOCKED"
private const val DIALOG_MARKETING = "DIALOG_MARKETING"
private const val MARKETING_LINK = "MARKETING_LINK"
