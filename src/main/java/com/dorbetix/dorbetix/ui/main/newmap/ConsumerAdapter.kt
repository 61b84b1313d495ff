/*
 * Lets a Kotlin lambda serve as an RxJava Consumer; whatever the lambda returns is ignored.
 */
package com.dorbetix.dorbetix.ui.main.newmap

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(private val function: (T) -> Any) : Consumer<T> {
    override fun accept(`object`: T) {
        function(`object`)
    }
}
