// Stand-in for the Stripe Android SDK (com.stripe:stripe-android): Stripe is a billing service,
// so it is not rebuilt. Every card is refused (unpaid); only a test can set it to paid.
package com.stripe.android

import android.content.Context
import com.stripe.android.model.Card
import com.stripe.android.model.Token

class Stripe(context: Context, publishableKey: String) {

    /** Answers on the caller's thread: the card is declined unless a test has set an issuer. */
    fun createToken(card: Card, callback: TokenCallback) {
        val token = issuer?.invoke(card)
        if (token == null) callback.onError(Exception("Your card was declined."))
        else callback.onSuccess(token)
    }

    companion object {
        /** Null: every card is declined. Only a test sets it (by reflection: it has no public setter). */
        @JvmStatic
        var issuer: ((Card) -> Token)? = null
            private set
    }
}
