@file:JvmName("BaseCoordinatorKt")

package com.dorbetix.dorbetix.base

/**
 * onRestoreState removes this key before parsing the rest as presenter keys, so it must match no
 * PresenterKey name.
 */
internal const val STATE_WORKFLOW = "@workflow"
