// Stand-in for the Stripe Android SDK's token callback (see Stripe.kt).
package com.stripe.android

import com.stripe.android.model.Token

interface TokenCallback {
    fun onSuccess(token: Token?)
    fun onError(error: Exception?)
}
