package com.dorbetix.model.services.dorbetix.clients

import com.google.gson.annotations.SerializedName

/**
 * Error payload of a failed RN request in the `{"code": ..., "message": ..., "details": {...}}`
 * form. [RNExceptionInterceptor] throws it for such bodies; [code] matches an
 * [RNExceptionCode.errorCode] or another "<area>.error.<name>" key.
 */
class RNException(
        @SerializedName("code") val code: String?,
        @SerializedName("message") override val message: String,
        @SerializedName("details") val details: Map<String, String>
) : Exception(message)
