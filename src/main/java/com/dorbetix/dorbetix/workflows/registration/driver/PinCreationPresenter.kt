/*
 * Drives a PIN entry screen: the view passes each typed value to validatePin, which stores it and
 * emits whether Next may be enabled, and send or createPin submits it through
 * customerModel.sendPin. Results reach the view through Rx subjects and the workflow through
 * handler callbacks. The stored pin is the only state shared between validation and sending, so
 * send only sees a value once validatePin has run.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.regex.Pattern

class PinCreationPresenter(
    private val customerModel: CustomerModel,
    private val androidModel: AndroidModel,
    private val analyticsModel: AnalyticsModel,
    handler: PinCreationEvents,
    private val isRegistration: Boolean = true
) : BasePresenter<PinCreationEvents>(handler) {
    /**
     * Last value passed to validatePin; it stays empty until then, so send fails the format check.
     */
    private var pin = ""
    val errorMessage = PublishSubject.create<String>()
    val enableNextButton = PublishSubject.create<Boolean>()
    val showProgress = PublishSubject.create<Boolean>()
    /**
     * BehaviorSubjects replay their latest value, so a view that subscribes after onAttach still
     * gets the close action and the message.
     */
    val closeBtnBehavior = BehaviorSubject.create<() -> Unit>()
    val updateMessage = BehaviorSubject.create<String>()

    /**
     * matches() needs the whole pin to fit, so "1234" passes while "123", "12345" and "12a4" fail.
     */
    private val isValidPinRegX = Pattern.compile("[0-9]{4}")

    override fun onAttach() {
        super.onAttach()
        if (!isRegistration) {
            closeBtnBehavior.onNext {
                handler.saveAndExit()
            }
            updateMessage.onNext(androidModel.getString(R.string.registration_pin_missing))
        }
    }

    fun validatePin(pin: String) {
        this.pin = pin
        enableNextButton.onNext(isPinValid())
        analyticsModel.onClickField(
            PresenterKey.PIN_CREATION.analyticsName,
            "set_pin"
        )
    }

    fun send() {
        // Clears any earlier error before a new attempt.
        errorMessage.onNext("")
        if (isPinValid()) {
            showProgress.onNext(true)
            customerModel.sendPin(pin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        handler.pinCreated()
                    }, {
                        // On failure the spinner hides and Next is re-enabled so the user can
                        // retry.
                        showProgress.onNext(false)
                        enableNextButton.onNext(true)
                        errorMessage.onNext(androidModel.getString(R.string.registration_send_error))
                    }
                )
        } else {
            errorMessage.onNext(androidModel.getString(R.string.registration_pin_format_error))
        }
    }

    private fun isPinValid(): Boolean {
        return isValidPinRegX.matcher(pin).matches()
    }

    fun close() {
        analyticsModel.onClick(
            PresenterKey.PIN_CREATION.analyticsName,
            "x_to_close"
        )
    }

    fun createPin() {
        send()
        analyticsModel.onClick(
            PresenterKey.PIN_CREATION.analyticsName,
            "create_pin"
        )
    }

}
