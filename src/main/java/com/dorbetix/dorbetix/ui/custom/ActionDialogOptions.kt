/*
 * Mutable holder for the action dialog's click handler and label, extending the shared dialog
 * options.
 */
package com.dorbetix.dorbetix.ui.custom

data class ActionDialogOptions(
    var action: (() -> Unit)? = null,
    var actionText: String? = null) : BaseDialogOptions() {

    /**
     * The JVM names stop these methods clashing with the setters generated for the var properties.
     */
    @JvmName("actionOption")
    fun setAction(action: (() -> Unit)?) {
        this.action = action
    }

    @JvmName("actionTextOption")
    fun setActionText(actionText: String?) {
        this.actionText = actionText
    }
}
