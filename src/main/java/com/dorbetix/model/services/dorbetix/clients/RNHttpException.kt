/*
 * Models a service error body as a Gson-mapped data class that extends Exception, so it can be
 * thrown; status and code default to Bad Request and 400.
 */
package com.dorbetix.model.services.dorbetix.clients

import com.google.gson.annotations.SerializedName

data class RNHttpException(
        @SerializedName("timestamp") val timestamp: String,
        @SerializedName("status") val status: String = "Bad Request",
        @SerializedName("code") val code: Int = 400,
        @SerializedName("error_id") val errorId: String = "",
        @SerializedName("error_string") val errorMessage: String = "",
        @SerializedName("errors") val errors: List<Map<String, String>>
): Exception()
