package com.dorbetix.host

import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.Token

/**
 * The test's switch on the Stripe stand-in, which refuses every card: [pay] has it issue a token
 * for each card, named as the local server reads it (tok_card_<last4>_<month>_<year>), [refuse] undoes that.
 */
object HostStripe {
    fun pay() = issue { card ->
        val year = card.expYear!!.let { if (it < 100) it + 2000 else it }
        Token("tok_card_${card.number!!.filter { it.isDigit() }.takeLast(4)}_${card.expMonth}_$year")
    }

    fun refuse() = issue(null)

    private fun issue(issuer: ((Card) -> Token)?) {
        Stripe::class.java.getDeclaredField("issuer").apply { isAccessible = true }.set(null, issuer)
    }
}
