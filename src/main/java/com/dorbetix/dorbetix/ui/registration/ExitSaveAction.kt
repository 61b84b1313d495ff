/*
 * Wraps one of two save callbacks. Built from a view, it calls logSaveAndExit; built from
 * ExitConfirmationDialogOptions, it calls saveAndExit. invoke runs the chosen callback.
 */
package com.dorbetix.dorbetix.ui.registration

class ExitSaveAction private constructor(private val save: () -> Unit) : () -> Unit {

    constructor(view: AccountCreationView) : this({
        view.presenter.logSaveAndExit()
    })

    internal constructor(options: ExitConfirmationDialogOptions) : this({
        options.view.presenter.saveAndExit()
    })

    override fun invoke() {
        save()
    }
}
