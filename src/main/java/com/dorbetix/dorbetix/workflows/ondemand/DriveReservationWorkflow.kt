package com.dorbetix.dorbetix.workflows.ondemand

/**
 * Private to this file, so no other file can use these names.
 */
private const val CAR = "CAR"

private const val RECEIPT_ID = "RECEIPT_ID"
