package com.dorbetix.dorbetix.workflows.registration

/**
 * Keys for saved state, one for the payment details and one for the selected view.
 */
private const val STATE_PAYMENT_DETAILS = "PAYMENT_DETAILS"
private const val STATE_SELECTED_PAYMENT_VIEW = "SELECTED_PAYMENT_VIEW"
