/*
 * Lists tap actions; SLForterModel sends a constant's name as the action label.
 */
package com.dorbetix.model.thirdparty

enum class ForterAction {
    CANCEL_HOLD,
    CHANGED_CAR,
    ACCEPT_MEMBERSHIP,
    ENABLE_LOCATION,
    USE_SAVED_ADDRESS,
    VIEW_CAR_DETAILS,
    VIEW_PRICING_DETAILS,
    REPORT_DAMAGE,
    SPECIFIED_PICKUP,
    RECEIPT_DETAILS,
    FORGOT_PASSWORD
}
