// Stand-in for the Stripe Android SDK's card token (see Stripe.kt).
package com.stripe.android.model

class Token(val id: String)
