package com.dorbetix.dorbetix.workflows.profile

/**
 * These keys are private to this file, so only code here can use them.
 */
private const val STATE_RECEIPT_ID = "receipt_id"
private const val STATE_RECEIPT_IS_DRIVE = "receipt_drive"
