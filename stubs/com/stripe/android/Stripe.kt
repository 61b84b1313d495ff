// Stand-in for the Stripe Android SDK (com.stripe:stripe-android): Stripe is a billing service,
// so it is not rebuilt. Card tokens are never issued here: every card is refused (unpaid).
package com.stripe.android

import android.content.Context
import com.stripe.android.model.Card
import com.stripe.android.model.Token

class Stripe(context: Context, publishableKey: String) {

    /** Answers on the caller's thread: the card is declined unless an issuer has been set. */
    fun createToken(card: Card, callback: TokenCallback) {
        val token = issuer?.invoke(card)
        if (token == null) callback.onError(Exception("Your card was declined."))
        else callback.onSuccess(token)
    }

    companion object {
        /** Null here: nothing in the app issues tokens. */
        @JvmStatic
        var issuer: ((Card) -> Token)? = null
    }
}
