@file:JvmName("RetrofitRNServiceClientKt")

package com.dorbetix.model.services.dorbetix.clients

/**
 * Path segment strings for the API versions.
 */
const val VERSION_0 = "v0"
const val VERSION_1 = "v1"
