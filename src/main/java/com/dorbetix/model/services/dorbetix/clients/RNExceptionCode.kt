/*
 * Lists the reservation error keys the backend sends, and each case keeps its key string in
 * errorCode. The keys fall under three prefixes: eight under rental.error, three under
 * general.error and one under customer.error.
 */
package com.dorbetix.model.services.dorbetix.clients

/**
 * Known error keys sent in [RNException.code] (or message) and [RNHttpException.errorId] when a
 * reservation cannot be made.
 */
enum class RNExceptionCode(val errorCode: String) {
    INVALID_CC("rental.error.invalidCreditCard"),
    NO_LICENSE("rental.error.noLicense"),
    VERIFICATION_IN_PROGRESS("rental.error.verificationInProgress"),
    LICENSE_EXPIRED("rental.error.licenseExpired"),
    BLOCKED_RESERVATION("rental.error.blockedReservation"),
    DUPLICATE_RESERVATION("rental.error.duplicateReservation"),
    ALREADY_RESERVED("rental.error.alreadyReserved"),
    UNKNOWN_REASON("rental.error.unknownReason"),
    INTERNAL_SERVER_ERROR("general.error.internalServerError"),
    NETWORK_ERROR("general.error.networkError"),
    TECHNICAL_ERROR("general.error.technicalError"),
    BLOCKED("customer.error.blocked")
}
