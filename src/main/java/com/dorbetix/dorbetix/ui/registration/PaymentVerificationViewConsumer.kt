/*
 * Adapts a Kotlin function to an RxJava Consumer, passing each item straight through.
 */
package com.dorbetix.dorbetix.ui.registration

import io.reactivex.functions.Consumer

internal class PaymentVerificationViewConsumer(private val function: (Any) -> Unit) : Consumer<Any> {
    override fun accept(item: Any) {
        function.invoke(item)
    }
}
