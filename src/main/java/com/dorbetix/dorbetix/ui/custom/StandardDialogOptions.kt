/*
 * A mutable holder of StandardDialog settings. Every field is nullable, and null means keep the
 * dialog's current value.
 */
package com.dorbetix.dorbetix.ui.custom

open class StandardDialogOptions(
  var negative: (() -> Unit)? = null,
  var positive: (() -> Unit)? = null,
  var positiveText: String? = null,
  var negativeText: String? = null,
  var hidePositive: Boolean? = null
) : BaseDialogOptions() {

    /**
     * JvmName gives these setters distinct JVM names so that they do not clash with the setters
     * Kotlin generates for the same var properties.
     */
    @JvmName("negativeOption")
    fun setNegative(negative: (() -> Unit)?) {
        this.negative = negative
    }

    @JvmName("positiveOption")
    fun setPositive(positive: (() -> Unit)?) {
        this.positive = positive
    }

    @JvmName("positiveTextOption")
    fun setPositiveText(positiveText: String?) {
        this.positiveText = positiveText
    }

    @JvmName("negativeTextOption")
    fun setNegativeText(negativeText: String?) {
        this.negativeText = negativeText
    }
}
