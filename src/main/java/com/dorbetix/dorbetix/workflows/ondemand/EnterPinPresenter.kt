/*
 * Runs the PIN step of a reservation. A four-digit PIN, either typed or decrypted from a
 * fingerprint scan, is sent through rentalModel, and the reply drives the error text, the progress
 * indicator and handler callbacks. After an accepted PIN, startTimeout polls the latest rental: a
 * Parked or Booked rental calls handler.onPinRevoke, and onPinRevoked then chooses between
 * fingerprint enrolment and handler.onStartCar. BehaviorSubjects hold screen state that is
 * replayed and saved to a Bundle, while PublishSubjects carry one-off dialog events. The pin field
 * is shared by the typed and fingerprint paths and is cleared whenever it is not needed for
 * encryption.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.os.Bundle

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AccountProfile
import com.dorbetix.model.business.ActiveRental
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.FPAuthStatus
import com.dorbetix.model.business.FPFailure
import com.dorbetix.model.business.FPSuccess
import com.dorbetix.model.business.FingerprintModel
import com.dorbetix.model.business.FinishedRental
import com.dorbetix.model.business.Parked
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.Unknown
import com.dorbetix.model.services.dorbetix.channels.CheckType
import com.dorbetix.model.services.dorbetix.channels.RemoteControlResult
import com.dorbetix.model.services.dorbetix.endpoints.PinResponse
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.ui.ondemand.ScanStatus

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import retrofit2.HttpException

private const val MAX_ATTEMPT = 3
/**
 * These values match the Bundle keys written in onSaveState and read in onRestoreState.
 */
private const val STATE_SHOW_PROGRESS = "show_progress"
private const val STATE_SHOW_FAILURE_DIALOG = "show_failure_dialog"
private const val STATE_SHOW_USE_BIOMETRIC_DIALOG = "show_use_biometric_dialog"
private const val STATE_ERROR_MESSAGE = "error_message"
/**
 * SCAN_FP and ENABLE_FP equal the strings emitted on showFpDialog, and RESET_PIN equals the string
 * emitted on infoDialog, so observers can compare against these constants.
 */
const val SCAN_FP = "scan_fp"
const val RESET_PIN = "reset_pin"
const val FAILURE_DIALOG = "failure_dialog"
const val ENABLE_FP = "enable_fp"
const val RENTAL_EXPIRED = "rental_expired"

class EnterPinPresenter(
    private val rentalModel: RentalModel,
    private val androidModel: AndroidModel,
    private val fingerprintModel: FingerprintModel,
    private val customerModel: CustomerModel,
    private val customerProfile: CustomerProfileService,
    handler: EnterPinEvents
) : BasePresenter<EnterPinEvents>(handler) {

    /**
     * Not registered through addDisposable; it is disposed either by the doOnDispose of the
     * cancellation rental stream or by its own timer callback.
     */
    internal var cancellationTimeoutDisposable: Disposable? = null

    /**
     * Set only by waitForCancellation and not added through addDisposable.
     */
    internal var rentalDisposable: Disposable? = null

    // Control for fingerprint dialog display logic
    private var fpAttemptCounter = 0

    // Control for fingerprint listener
    private var isListeningToFingerprint = false

    // Error message for display if any
    val errorMessage = BehaviorSubject.create<String>()

    // Boolean for progress indicator visibility
    val showProgress = BehaviorSubject.create<Boolean>()

    // Events for showing fingerprint dialogs
    val showFpDialog = PublishSubject.create<String>()

    // Event for updating fingerprint dialog
    val dialogStatus = PublishSubject.create<ScanStatus>()

    /**
     * Moves the cancel dialog through Loading, then Success or Error, from cancel and
     * waitForCancellation.
     */
    val cancelDialogStatus = PublishSubject.create<DialogStatus>()

    // Boolean for marking that we have fingerprint dialog shown.
    // We need to show or hide the fingerprint button depending upon whether we need to show the fingerprint dialog or not
    val showUseFingerprint = BehaviorSubject.create<Boolean>()

    // Event for marking that rental could not be started.
    // This will persist so that the user is told they need to cancel.
    val showFailureDialog = BehaviorSubject.create<Boolean>()

    // Boolean for marking rental expiry.
    // This is different from error state which is shown when the car needs to be canceled.
    // Rental expiry is reached when the rental is cancelled, ended or unknown
    val showRentalExpiry = BehaviorSubject.create<Boolean>()

    /**
     * Emits RESET_PIN only after the PIN SMS request succeeds.
     */
    val infoDialog = PublishSubject.create<String>()

    // Current entered PIN or last used PIN
    private var pin = ""

    // Boolean to check if user has fingerprint validations enabled
    private val userAcceptedToEncrypt = customerProfile.getFingerprintUserPermission()

    // Boolean to check if fingerprint is available in device.
    private val isFingerprintAvailable = androidModel.isFingerprintAuthAvailable()

    // Boolean to check if any pin is stored
    private val isPinEncrypted = customerProfile.retrievePin().isNotEmpty()

    // Regex for validating that the entered pin is exactly four digits.
    private val isValidPinRegX = Pattern.compile("[0-9]{4}")

    // User Phone number needed to communicate pin reset message.
    private var phone = ""

    override fun onAttach() {
        super.onAttach()
        // Opens the fingerprint scan as soon as the presenter attaches, provided a PIN is stored
        // and fingerprint use is allowed.
        showFingerprintScanDialog()
        observeRental()
        // Following subscription fetches the user's phone number for the pin reset message.
        addDisposable(customerModel.getAccountProfile().subscribe({ info: AccountProfile ->
            phone = info.phone
        }, { e: Throwable ->
            log(e, this::class.simpleName ?: "Anonymous", "error fetching account profile")
        }))
    }

    override fun onDetach() {
        // The sensor is cancelled only while a listen is still flagged; a successful scan clears
        // the flag first.
        if (isListeningToFingerprint) {
            fingerprintModel.cancelListening()
        }
        // Disposed here because nothing else owns it; the stream's doOnDispose then also stops the
        // 25-second cancellation timer.
        rentalDisposable?.dispose()
        super.onDetach()
    }

    override fun onSaveState(outState: Bundle) {
        // Only subjects that already hold a value are written; the one-off PublishSubject events
        // are not kept.
        if (errorMessage.hasValue()) outState.putSerializable(
            "error_message",
            errorMessage.value
        )
        if (showProgress.hasValue()) outState.putBoolean("show_progress", showProgress.value!!)
        if (showUseFingerprint.hasValue()) outState.putBoolean(
            "show_use_biometric_dialog",
            showUseFingerprint.value!!
        )
        if (showFailureDialog.hasValue()) outState.putBoolean(
            "show_failure_dialog",
            showFailureDialog.value!!
        )
    }

    override fun onRestoreState(state: Bundle) {
        if (state.containsKey("error_message")) {
            // The message was stored with putSerializable, so it is read back with getSerializable
            // and cast to String.
            errorMessage.onNext(state.getSerializable("error_message") as String)
        }
        if (state.containsKey("show_progress")) {
            showProgress.onNext(state.getBoolean("show_progress"))
        }
        if (state.containsKey("show_use_biometric_dialog")) {
            showUseFingerprint.onNext(state.getBoolean("show_use_biometric_dialog"))
        }
        if (state.containsKey("show_failure_dialog")) {
            showFailureDialog.onNext(state.getBoolean("show_failure_dialog"))
        }
    }

    fun validatePin(pin: String) {
        // The PIN is stored even when invalid; an invalid PIN is not sent and no error is shown.
        this.pin = pin
        if (isValid()) send()
    }

    private fun send() {
        // Clearing the error first hides any earlier wrong-PIN or server message while the request
        // runs.
        errorMessage.onNext("")
        showProgress.onNext(true)
        rentalModel.sendPin(pin).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { info: PinResponse ->
                // Keep the pin only when it was valid and enabling fingerprint may still be offered.
                // Otherwise we clear the pin so that we don't save it.
                if (!info.pinValid || !customerProfile.canShowFingerprintEnable()) {
                    // onPinRevoked and enableFingerprint read this field later to encrypt it, so
                    // anything else must not stay in memory.
                    pin = ""
                }
                handlePinResponse(info)
            }
        ) { e: Throwable ->
            // If pin send returns 500, we show server error.
            // For all other errors, we show retry button instead.
            e.takeIf { (it as? HttpException)?.code() == 500 }
                ?.let {
                    // takeIf gives null for anything but an HttpException with code 500, which
                    // sends control to the retry text after the elvis. onNext returns Unit, which
                    // is non-null, so a 500 never reaches that branch.
                    errorMessage.onNext(
                        androidModel.getString(R.string.enter_pin_server_error)
                    )
                } ?: errorMessage.onNext(androidModel.getString(R.string.retry))
            log(e, this::class.simpleName ?: "Anonymous", "error sending car pin")
            showProgress.onNext(false)
            // After a failure, the next attempt needs new input or a new fingerprint scan.
            pin = ""
        }
    }

    private fun handlePinResponse(info: PinResponse) {
        // For example, with maxTries 3: tries 1 leaves 2 and shows the first wrong-PIN text, tries
        // 2 leaves 1 and shows the second, and tries 3 leaves 0 and calls carBlocked. Any value
        // below 1 also blocks.
        val attemptsRemaining = info.maxTries - info.tries
        if (info.pinValid) {
            // Progress stays visible after a valid PIN; it is turned off by onPinRevoked or by a
            // polling error.
            startTimeout()
        } else {
            if (attemptsRemaining == 1) {
                errorMessage.onNext(androidModel.getString(R.string.enter_pin_wrong_pin_2))
                showProgress.onNext(false)
            } else if (attemptsRemaining > 1) {
                errorMessage.onNext(androidModel.getString(R.string.enter_pin_wrong_pin_1))
                showProgress.onNext(false)
            } else {
                carBlocked()
                showProgress.onNext(false)
            }
        }
    }

    fun onPinRevoked() {
        // These are read again now instead of using the construction-time fields, so a PIN stored
        // since then suppresses the enable offer.
        val showEnableFingerprint =
            androidModel.isFingerprintAuthAvailable()
                    && customerProfile.retrievePin().isEmpty()
        showProgress.onNext(false)
        if (showEnableFingerprint) {
            // Encrypts at once when the user has already agreed and the PIN survived send. Only
            // the other two outcomes call handler.onStartCar here.
            if (userAcceptedToEncrypt && pin.isNotEmpty()) {
                enableFingerprint()
            } else if (customerProfile.canShowFingerprintEnable()) {
                // Asks the view for the enable prompt; the kept PIN is cleared later by
                // setFingerprintDialogShown.
                showFpDialog.onNext("enable_fp")
            } else handler.onStartCar()
        } else {
            handler.onStartCar()
        }
    }

    fun enableFingerprint() {
        // Encrypts under the same key that startListeningForFingerprint uses, so a later FPSuccess
        // returns this PIN as its data. An empty pin does nothing.
        if (pin.isNotEmpty()) fingerprintModel.encryptData(
            pin,
            "fp_pin"
        )
    }

    fun setFingerprintDialogShown() {
        customerProfile.setFingerprintDialogShown()
        // The plain PIN is not kept once the prompt has been shown.
        pin = ""
    }

    private fun showFingerprintScanDialog() {
        // Every condition except the counter uses values read once at construction. For example,
        // after three FPFailure events fpAttemptCounter is 3 and the scan is no longer offered.
        if (isFingerprintAvailable && userAcceptedToEncrypt
            && isPinEncrypted && fpAttemptCounter < 3
        ) {
            showUseFingerprint.onNext(true)
            isListeningToFingerprint = true
            showFpDialog.onNext("scan_fp")
            fingerprintModel.startListeningForFingerprint("fp_pin")
            subscribeToFingerprintStatus()
        }
    }

    private var fpStatusDisposable: Disposable? = null

    private fun subscribeToFingerprintStatus() {
        // Disposing the previous subscription keeps a single status handler, so one scan result is
        // not handled twice.
        fpStatusDisposable?.dispose()
        fpStatusDisposable = addDisposable(fingerprintModel.getFingerprintAuthStatus().subscribe { type: FPAuthStatus ->
            when (type) {
                is FPSuccess -> {
                    dialogStatus.onNext(ScanStatus.Success())
                    isListeningToFingerprint = false
                    pin = type.data // Assign decrypted pin to pin field.
                    // send skips the four-digit regex check, so the decrypted value is sent
                    // exactly as it was stored.
                    send()
                }
                is FPFailure -> {
                    dialogStatus.onNext(ScanStatus.FingerprintError(type.error))
                    // The listening flag is cleared only on success, so after a failure it stays
                    // set until a scan succeeds.
                    fpAttemptCounter++
                }
            }
        })
    }

    fun startListeningToFingerprint() {
        // Uses the same checks as showFingerprintScanDialog plus the listening flag, so a repeated
        // tap during a pending listen does nothing. No dialog is emitted here.
        if (isFingerprintAvailable && userAcceptedToEncrypt
            && isPinEncrypted && fpAttemptCounter < 3 && !isListeningToFingerprint
        ) {
            isListeningToFingerprint = true
            fingerprintModel.startListeningForFingerprint("fp_pin")
            subscribeToFingerprintStatus()
        }
    }

    fun help() {
        androidModel.openLink(androidModel.getString(R.string.help_page_url))
    }

    fun pinSms() {
        // Errors are logged in doOnEvent and then swallowed by the empty error handler, so a
        // failed request shows nothing.
        customerModel.resendPin()
            .doOnEvent { throwable: Throwable? ->
                if (throwable != null) {
                    log(
                        throwable,
                        this::class.simpleName ?: "Anonymous",
                        "send pin in sms call failed"
                    )
                }
            }
            .subscribe({ infoDialog.onNext("reset_pin") }, { })
    }

    fun cancel() {
        // On failure the dialog shows Error and showFailureDialog is set, and that flag is saved
        // across state restores.
        cancelDialogStatus.onNext(DialogStatus.Loading)
        addDisposable(rentalModel.lockAndCancelRental()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A successful call only starts the cancellation; the outcome comes from the
                // rental stream.
                waitForCancellation()
            }, {
                log(it, this::class.simpleName ?: "Anonymous")
                cancelDialogStatus.onNext(DialogStatus.Error)
                showFailureDialog.onNext(true)
            })
        )
    }

    // Waits for the lock command result of the cancellation, giving up after 25 seconds.
    private fun waitForCancellation() {
        rentalDisposable.ifNullOrDisposed {
            // doOnDispose ties the timer to this stream, so each dispose below, whether from a
            // result or from onDetach, cancels the pending 25-second Error.
            rentalDisposable = rentalModel.getRental()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose { cancellationTimeoutDisposable?.dispose() }
                .subscribe({ rental ->
                    when (rental) {
                        is FinishedRental -> {
                            // Any finished rental counts as cancelled, whether or not a lock
                            // result was seen.
                            rentalDisposable?.dispose()
                            cancelDialogStatus.onNext(DialogStatus.Success)
                            handler.onCancel()
                        }

                        is ActiveRental -> rental.command?.let { command ->
                            if (command.command == CheckType.LOCK) when (command.result) {
                                RemoteControlResult.SUCCESS -> {
                                    cancelDialogStatus.onNext(DialogStatus.Success)
                                    handler.onCancel()
                                    rentalDisposable?.dispose()
                                }

                                RemoteControlResult.REJECTED, RemoteControlResult.FAILED, RemoteControlResult.TIMEDOUT -> {
                                    // A failed lock shows Error but, unlike a failed request in
                                    // cancel, does not set showFailureDialog.
                                    cancelDialogStatus.onNext(DialogStatus.Error)
                                    rentalDisposable?.dispose()
                                }

                                else -> {
                                }
                            }
                        }

                        else -> {
                        }
                    }
                }, { error ->
                    cancelDialogStatus.onNext(DialogStatus.Error)
                    log(error, this::class.simpleName ?: "Anonymous", "error fetching rental")
                })
        }
        cancellationTimeoutDisposable.ifNullOrDisposed {
            // If neither a finished rental nor a LOCK result arrives within 25 seconds, the dialog
            // shows Error and the rental stream is dropped.
            cancellationTimeoutDisposable = Observable.timer(25, TimeUnit.SECONDS)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    cancelDialogStatus.onNext(DialogStatus.Error)
                    rentalDisposable?.dispose()
                    cancellationTimeoutDisposable?.dispose()
                }
        }
    }

    private fun isValid(): Boolean {
        // matches() needs the whole string to fit, so "1234" passes while "123", "12345" and
        // "12a4" fail.
        return isValidPinRegX.matcher(
            pin
        ).matches()
    }

    // Shows the rental expiry once the rental is cancelled, ended or unknown.
    private fun observeRental() {
        addDisposable(rentalModel.getRental()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rental ->
                if (rental is Cancelled || rental is Ended || rental === Unknown) {
                    showRentalExpiry.onNext(true)
                }
            }, { it ->
                log(it, this::class.simpleName ?: "Anonymous", "error fetching rental")
            })
        )
    }

    private fun carBlocked() {
        // Emits only when the flag is not already true, so observers do not get a repeated true
        // for every further blocked response.
        if (!showFailureDialog.hasValue() || showFailureDialog.value != true) {
            showFailureDialog.onNext(true)
        }
    }

    private var requestTimeoutDisposable: Disposable? = null

    // Checks the latest rental every 15 seconds until the pin is revoked or the rental is finished.
    private fun startTimeout() {
        // Disposing first keeps a single pending check, whether a PIN is accepted again or the
        // poll reschedules itself.
        requestTimeoutDisposable?.dispose()
        // For example, a valid PIN at 0 s is checked at 15 s; an active rental reschedules the
        // check to 30 s, and a Parked rental there calls onPinRevoke. An error stops polling and
        // hides progress.
        requestTimeoutDisposable = addDisposable(
            Single.timer(15, TimeUnit.SECONDS)
                .flatMap { rentalModel.getLatestRental() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rental: Rental ->
                    when (rental) {
                        is Parked, is Booked -> handler.onPinRevoke()
                        is FinishedRental -> handler.onCancel()
                        else -> startTimeout()
                    }
                }, { e: Throwable ->
                    log(e, this::class.simpleName ?: "Anonymous", "error fetching latest rental")
                    showProgress.onNext(false)
                }))
    }
    /**
     * phone stays empty until the account profile fetch started in onAttach succeeds, so earlier
     * reads format an empty number.
     */
    val bodyMessageForDialog: String
        get() = androidModel.getString(R.string.account_pin_reset_message, phone)
}
