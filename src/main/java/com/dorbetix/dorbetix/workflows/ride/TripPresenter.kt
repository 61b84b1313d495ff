package com.dorbetix.dorbetix.workflows.ride

private const val ARRIVED_LENGTH = 6

/**
 * From 64 to 76 in steps of 2 gives seven settings.
 */
public const val MAXIMUM_TEMP = 76

public const val MINIMUM_TEMP = 64

public const val STEP = 2
