/*
 * Holds a component's code and name with its new and old status, read from snake_case JSON keys by
 * Gson.
 */
package com.dorbetix.model.business

import com.google.gson.annotations.SerializedName

data class AffectedComponent(
        val code: String,
        val name: String,
        @SerializedName("new_status") val newStatus: String,
        @SerializedName("old_status") val oldStatus: String)
