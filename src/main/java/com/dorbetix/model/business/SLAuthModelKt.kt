@file:JvmName("SLAuthModelKt")

package com.dorbetix.model.business

const val INVALID_GRANT = "invalid_grant"
const val USER_NAME_KEY = "SHARED_PREFS_CACHED_USERNAME"
