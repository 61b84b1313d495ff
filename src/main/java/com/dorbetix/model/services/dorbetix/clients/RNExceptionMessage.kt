package com.dorbetix.model.services.dorbetix.clients

/**
 * Error body whose message is a list: `{"message": ["..."]}`.
 */
data class RNExceptionMessage(val message: List<String>)
