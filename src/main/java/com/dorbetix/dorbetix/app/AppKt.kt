@file:JvmName("AppKt")

package com.dorbetix.dorbetix.app

/**
 * Top-level so that Java callers reach it as AppKt.CONNECTIVITY_ERROR.
 */
const val CONNECTIVITY_ERROR = "network_unreachable"
