package com.dorbetix.model.services.dorbetix.clients

/**
 * Error body whose message is a single string: `{"message": "..."}`.
 */
data class RNExceptionMessage2(val message: String)
