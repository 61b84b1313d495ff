@file:JvmName("RNServiceClientKt")

package com.dorbetix.model.services.dorbetix.clients

import com.dorbetix.model.util.json2RNHttpError

import kotlin.Pair

import retrofit2.HttpException

fun canHandleException(ex: HttpException): RNHttpException {
    // Error responses carry the JSON in the body. Otherwise only the status message is there to
    // parse.
    return if (ex.response()?.isSuccessful != true) {
        ex.response()?.errorBody()?.string().json2RNHttpError()
    } else {
        ex.response()?.message().json2RNHttpError()
    }
}

/**
 * True only if parsing worked. first() throws when errors is empty.
 */
fun isRNHttpException(ex: Throwable): Pair<Boolean, RNHttpException> {
    return when (ex) {
        is HttpException -> {
            val error = canHandleException(ex)
            Pair(error.errors.first()["message"] != "Couldn't parse exception", error)
        }
        is RNHttpException -> Pair(true, ex)
        else -> Pair(false, ex.message.json2RNHttpError())
    }
}

/**
 * [isRNHttpException] called on the error itself.
 */
@JvmName("isRNHttpExceptionOf")
fun Throwable.isRNHttpException() = isRNHttpException(this)
