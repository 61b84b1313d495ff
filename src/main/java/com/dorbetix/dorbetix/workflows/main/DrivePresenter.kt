/*
 * Runs the selected-car panel and the hold (reservation) flow. On attach it mirrors DriveModel's
 * selected car, loading pricing with caps, car-type data and a walking ETA for each new car. It
 * also refreshes the customer profile to set the hold button's text and enabled state. It watches
 * the rental stream, so a reserved, booked or parked rental collapses the panel and hands off to
 * the handler. sendHoldRequest checks account gaps in a fixed order before createRental runs, and
 * handleErrorResponse maps failures to error text and retry actions. All UI state leaves through
 * Rx subjects, four of which survive a Bundle save and restore.
 */
package com.dorbetix.dorbetix.workflows.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DriveEligibilityStatus
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.FeatureToggleDataStore
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.Parked
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.Requested
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.Unknown
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.services.dorbetix.clients.RNExceptionCode
import com.dorbetix.model.services.dorbetix.clients.isRNHttpException
import com.dorbetix.model.services.dorbetix.endpoints.CarType
import com.dorbetix.model.services.dorbetix.endpoints.PriceCap
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo
import com.dorbetix.model.services.dorbetix.endpoints.PricingWithCaps
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.workflows.Workflow
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import retrofit2.HttpException

/**
 * Equals the literal that completeRegistration and showDenialInfoDialog push on showDialog.
 */
const val DIALOG_LICENSE_VERIFICATION_FAILED = "failed"
const val WARNING_TICK: Long = 300

private const val STATE_SHOW_ERROR = "STATE_SHOW_ERROR"
private const val STATE_SHOW_DETAILS = "STATE_SHOW_DETAILS"
private const val STATE_SHOW_HOLD_BUTTON = "STATE_SHOW_HOLD_BUTTON"
private const val STATE_WALKING_DETAILS = "WALKING_DETAILS"


class DrivePresenter(
  internal val rentalModel: RentalModel,
  internal val driveModel: DriveModel,
  private val locationModel: LocationModel,
  private val customerModel: CustomerModel,
  private val profile: CustomerProfileService,
  private val androidModel: AndroidModel,
  private val forter: ForterModel,
  private val analyticsModel: AnalyticsModel,
  internal val vehicleTypeDatastore: VehicleTypeDatastore,
  private val fToggle: FeatureToggleDataStore,
  handler: DriveEvents
) : BasePresenter<DriveEvents>(handler) {
  /**
   * Bundle keys read by both onSaveState and onRestoreState, so each value is written and read
   * back under the same key.
   */
  companion object {
    private const val WALKING_DETAILS = "WALKING_DETAILS"
    private const val STATE_SHOW_ERROR = "STATE_SHOW_ERROR"
    private const val STATE_SHOW_HOLD_BUTTON = "STATE_SHOW_HOLD_BUTTON"
    private const val STATE_SHOW_DETAILS = "STATE_SHOW_DETAILS"
  }

  /**
   * None of these four is passed to addDisposable anywhere in this class. Pricing and types are
   * replaced for each new car, the ETA one is replaced in calculateEta, and the rental one is
   * assigned only in observeRental. onDetach disposes all four.
   */
  internal var rentalDisposable: Disposable? = null
  internal var typesDisposable: Disposable? = null
  private var etaDisposable: Disposable? = null
  internal var pricingDisposable: Disposable? = null

  /**
   * BehaviorSubjects replay their latest value to a view that subscribes later. PublishSubjects
   * such as showView, collapsePanel and errorMessage reach only the subscribers present at
   * emission time.
   */
  val carInfo = BehaviorSubject.create<DriveCar>()
  val pricingInfo = BehaviorSubject.create<PricingWithCaps>()
  val carTypeData = BehaviorSubject.create<CarType>()
  val slidingPanelState = PublishSubject.create<SlidingUpPanelLayout.PanelState>()
  val showView = PublishSubject.create<ShowView>()
  val routeDetails: Observable<RouteDetails> = locationModel.observeRouteDetails()
  val animateValue = PublishSubject.create<Int>()
  val dialogStatus = PublishSubject.create<DialogStatus>()
  val showDialog = PublishSubject.create<String>()
  val errorMessage = PublishSubject.create<Pair<Int, Int>>()
  val walkingDetails: BehaviorSubject<WalkingDetails> = BehaviorSubject.create()
  val showHoldButton = BehaviorSubject.create<Boolean>()
  val showCarDetails = BehaviorSubject.create<Boolean>()
  val showError = BehaviorSubject.create<Boolean>()
  val showHelpButton = BehaviorSubject.create<Boolean>()
  val enablePanelTouch = BehaviorSubject.create<Boolean>()
  val collapsePanel = PublishSubject.create<Unit>()
  val updateHoldBtnText = BehaviorSubject.create<Int>()
  val enableHoldButton = BehaviorSubject.create<Boolean>()
  val showDenialInfo = BehaviorSubject.create<Boolean>()
  /**
   * Holds the action the error view's retry button runs. Error branches that push only text keep
   * the previously pushed action.
   */
  val retryButtonBehavior = BehaviorSubject.create<() -> Unit>()
  val retryButtonText = BehaviorSubject.create<Int>()
  val featureToggle = BehaviorSubject.create<Boolean>()

  /**
   * Starts with an empty lambda so controlLeft() emits at once. distinctUntilChanged compares
   * lambdas by identity, so pushing the same instance again emits nothing.
   */
  private val controlLeft = BehaviorSubject.createDefault<() -> Unit> { }

  fun controlLeft(): Observable<() -> Unit> = controlLeft.distinctUntilChanged()

  /**
   * Latest rental state, Unknown until a rental update arrives
   */
  internal var rentalState: Rental = Unknown
  /**
   * Set once a profile fetch in completeRegistration succeeds, and cleared on each attach. While
   * it is set, the fallback branch of sendHoldRequest makes no further fetch.
   */
  private var userInfoFetched: Boolean = false
  /**
   * Mirrors DriveModel's selected car. It is written in the subscriptions filter for every
   * emission, so an empty Optional resets it to null.
   */
  private var selectedCar: DriveCar? = null
  /**
   * True from createRental until the request fails or observeRental's stream ends. onListClicked
   * ignores taps while it is set.
   */
  internal var isReserving = false

  /**
   * Clears userInfoFetched so this attach can fetch the profile again from sendHoldRequest, then
   * starts car tracking, the profile refresh and the rental stream.
   */
  override fun onAttach() {
    userInfoFetched = false
    subscriptions()
    refreshCustomer()
    observeRental()
    // Reads the "someFeature" toggle once per attach; a later change reaches the view only on the
    // next attach.
    featureToggle.onNext(fToggle.isEnabled("someFeature"))
  }

  override fun onDetach() {
    super.onDetach()
    // Disposed by hand because these subscriptions are not registered with the base presenter.
    rentalDisposable?.dispose()
    pricingDisposable?.dispose()
    typesDisposable?.dispose()
    etaDisposable?.dispose()
  }

  override fun onSaveState(outState: Bundle) {
    // Only subjects that already hold a value are written; hasValue guards each !! read below.
    if (walkingDetails.hasValue()) {
      outState.putParcelable(WALKING_DETAILS, walkingDetails.value)
    }

    if (showCarDetails.hasValue()) {
      outState.putBoolean(STATE_SHOW_DETAILS, showCarDetails.value!!)
    }

    if (showError.hasValue()) {
      outState.putBoolean(STATE_SHOW_ERROR, showError.value!!)
    }

    if (showHoldButton.hasValue()) {
      outState.putBoolean(STATE_SHOW_HOLD_BUTTON, showHoldButton.value!!)
    }
  }

  override fun onRestoreState(state: Bundle) {
    // Restored values are replayed by the BehaviorSubjects to whichever view subscribes next.
    if (state.containsKey(WALKING_DETAILS)) {
      walkingDetails.onNext(state.getParcelable(WALKING_DETAILS))
    }

    if (state.containsKey(STATE_SHOW_DETAILS)) {
      showCarDetails.onNext(state.getBoolean(STATE_SHOW_DETAILS))
    }

    if (state.containsKey(STATE_SHOW_ERROR)) {
      showError.onNext(state.getBoolean(STATE_SHOW_ERROR))
    }

    if (state.containsKey(STATE_SHOW_HOLD_BUTTON)) {
      showHoldButton.onNext(state.getBoolean(STATE_SHOW_HOLD_BUTTON))
    }
  }

  override fun handleBack(): Boolean {
    // With an active rental the back press is consumed and nothing else happens.
    if (rentalModel.isRentalActive()) {
      return true
    }
    // Counts an int down from 255 to 0 over 100 ms and emits each frame on animateValue. Back is
    // delegated only when the animation ends and the handler is a Workflow, and that path also
    // resets the panel to car details with no error. Returns true either way.
    val animation = ValueAnimator.ofInt(0xFF, 0)
    animation.addUpdateListener { animateValue.onNext(it.animatedValue as Int) }
    animation.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator?) {
        if (handler is Workflow) {
          handler.handleBack()
          showCarDetails.onNext(true)
          showError.onNext(false)
        }
      }
    })
    animation.duration = 100
    animation.start()
    return true
  }

  /**
   * Attempt to reserve the selected car.
   *
   * If the account is missing something (login, payment,
   * license, PIN, terms), the user is sent to fix it first.
   */
  fun sendHoldRequest() {
    Log.d(this::class.simpleName  ?: "Anonymous", "Sending hold request for car ${selectedCar?.plate} ")

    val car = selectedCar
    val customerProfile = profile.customerProfile

    // The first true branch wins, so order decides the routing. Example: logged in, license
    // expired, payment valid, canReserve true. The second to fourth checks all fail, so the user
    // goes on to the PIN and terms checks and can reach createRental without being sent to
    // updateLicense.
    when {
      // Check if user is logged in
      !profile.loginStatus -> handler.onLoginClick()
      // Check if license is Expired and credit card is expired
      profile.isLicenseExpired() && profile.isPaymentExpired() -> handler.updatePayment()
      // Check if canReserve is TRUE and credit card is expired
      customerProfile.canReserve && profile.isPaymentExpired() -> handler.updatePayment()
      // Check if canReserve is FALSE and license is expired
      !customerProfile.canReserve && profile.isLicenseExpired() -> handler.updateLicense()
      // Check if customer has a PIN
      customerProfile.canReserve && !profile.customerProfile.hasPin -> handler.createMissingPin()
      // Check if customer HAS current policy
      customerProfile.canReserve && !profile.isCurrentAgreementUpToDate() -> handler.updateTOS()
      // Check if customer canReserve and additional Drive registration if needed
      customerProfile.canReserve -> {
        // The label is refreshed before reserving. With a selected car and a connection, the hold
        // button is hidden and panel touch disabled until restoreDetailsView runs. Offline shows
        // the connection error, and with no selected car nothing happens.
        checkRequestButtonText()
        if (car != null && androidModel.isConnected()) {
          showHoldButton.onNext(false)
          enablePanelTouch.onNext(false)
          createRental(car)
        } else if (car != null && !androidModel.isConnected()) {
          showCarDetails.onNext(false)
          showError.onNext(true)
          errorMessage.onNext(Pair(R.string.drive_connection_error, R.string.drive_connection_error_sub))
        }
      }
      else -> if (!userInfoFetched) {
        completeRegistration()
      }
    }
  }

  /**
   * Update the credit card
   */
  private fun updateCreditCard() = handler.updatePayment()

  /**
   * Update the license
   */
  private fun updateLicense() = handler.updateLicense()

  /**
   * Create user pin number
   */
  private fun createPin() = handler.createMissingPin()

  /**
   * Call the member support number
   */
  private fun callMemberSupport() {
    // Dials the number stored in the member_support_number string resource.
    androidModel.launchDialer(androidModel.getString(R.string.member_support_number))
  }

  /**
   * Will create rental if user is logged in and
   * able to reserve the car.
   * UI will be notified if rental state changes.
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun createRental(car: DriveCar) {
    // The handler is told first, then isReserving is set so list taps are ignored while the
    // request is in flight.
    handler.onCreatingRental()
    isReserving = true
    rentalModel.createRental(car)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        // On success, observeRental takes over; its stream decides when the hold UI is restored
        // and when the workflow continues.
        observeRental()
      }, {
        when (it) {
          is HttpException -> {
            when (it.code()) {
              // Gateway timeout: the rental may still have been created
              504 -> fetchLatestRental()
              else -> handleErrorResponse(it)
            }
          }
          else -> {
            handleErrorResponse(it)
          }
        }
        // This runs for every failure after the error has been mapped. For a 504 the details view
        // is restored by fetchLatestRental once the latest rental is known.
        isReserving = false
        if (!(it is HttpException && it.code() == 504)) restoreDetailsView()
      }).run {
        addDisposables(this)
      }
  }

  /**
   * [ex] The error response.
   *
   * Check known reasons why rental
   * creation may have failed and
   * notify the UI.
   */
  private fun handleErrorResponse(ex: Throwable) {
    // An RNException is matched first by message and, failing that, by code against the same
    // table; an unmatched error gets the generic unknownError text. For any other throwable, text
    // is chosen only when isRNHttpException reports true, using errorId and then message.
    when (ex) {
      is RNException -> {
        when (ex.message) {
          RNExceptionCode.INVALID_CC.errorCode -> {
            errorMessage.onNext(Pair(R.string.drive_credit_card_invalid_error, R.string.drive_credit_card_invalid_error_detail))
            retryButtonBehavior.onNext(::updateCreditCard)
            retryButtonText.onNext(R.string.banner_payment_action)
          }
          RNExceptionCode.NO_LICENSE.errorCode -> {
            errorMessage.onNext(Pair(R.string.drive_no_license_error, R.string.drive_no_license_error_detail))
            retryButtonBehavior.onNext(::updateLicense)
            retryButtonText.onNext(R.string.banner_payment_action)
          }
          // Verification in progress and an expired license both offer a call to member support.
          RNExceptionCode.VERIFICATION_IN_PROGRESS.errorCode,
          RNExceptionCode.LICENSE_EXPIRED.errorCode -> {
            errorMessage.onNext(Pair(R.string.drive_account_error, R.string.drive_account_error_detail))
            retryButtonText.onNext(R.string.drive_account_error_cta)
            retryButtonBehavior.onNext(::callMemberSupport)
          }
          RNExceptionCode.BLOCKED_RESERVATION.errorCode -> {
            errorMessage.onNext(Pair(R.string.drive_blocked_reservation_error, R.string.drive_blocked_reservation_error_detail))
            retryButtonText.onNext(R.string.reservation_expired_technical_find_another)
          }
          RNExceptionCode.DUPLICATE_RESERVATION.errorCode,
          RNExceptionCode.ALREADY_RESERVED.errorCode -> {
            errorMessage.onNext(Pair(R.string.drive_duplicate_reservation_error, R.string.drive_duplicate_reservation_error_detail))
            retryButtonText.onNext(R.string.drive_duplicate_reservation_error_cta)
          }
          RNExceptionCode.UNKNOWN_REASON.errorCode,
          RNExceptionCode.INTERNAL_SERVER_ERROR.errorCode,
          RNExceptionCode.NETWORK_ERROR.errorCode,
          RNExceptionCode.TECHNICAL_ERROR.errorCode,
          RNExceptionCode.BLOCKED.errorCode -> {
             errorMessage.onNext(Pair(R.string.drive_system_error, R.string.drive_system_error_detail))
             retryButtonText.onNext(R.string.drive_system_error_cta)
          }
          else -> when (ex.code) {
            // Fallback keyed on code, used when the message matched nothing above. For example, an
            // unlisted message with code INVALID_CC still routes the retry button to
            // updateCreditCard.
            RNExceptionCode.INVALID_CC.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_credit_card_invalid_error, R.string.drive_credit_card_invalid_error_detail))
              retryButtonBehavior.onNext(::updateCreditCard)
              retryButtonText.onNext(R.string.banner_payment_action)
            }
            RNExceptionCode.NO_LICENSE.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_no_license_error, R.string.drive_no_license_error_detail))
              retryButtonBehavior.onNext(::updateLicense)
              retryButtonText.onNext(R.string.banner_payment_action)
            }
            RNExceptionCode.VERIFICATION_IN_PROGRESS.errorCode,
            RNExceptionCode.LICENSE_EXPIRED.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_account_error, R.string.drive_account_error_detail))
              retryButtonText.onNext(R.string.drive_account_error_cta)
              retryButtonBehavior.onNext(::callMemberSupport)
            }
            RNExceptionCode.BLOCKED_RESERVATION.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_blocked_reservation_error, R.string.drive_blocked_reservation_error_detail))
              retryButtonText.onNext(R.string.reservation_expired_technical_find_another)
            }
            RNExceptionCode.DUPLICATE_RESERVATION.errorCode,
            RNExceptionCode.ALREADY_RESERVED.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_duplicate_reservation_error, R.string.drive_duplicate_reservation_error_detail))
              retryButtonText.onNext(R.string.drive_duplicate_reservation_error_cta)
            }
            RNExceptionCode.UNKNOWN_REASON.errorCode,
            RNExceptionCode.INTERNAL_SERVER_ERROR.errorCode,
            RNExceptionCode.NETWORK_ERROR.errorCode,
            RNExceptionCode.TECHNICAL_ERROR.errorCode,
            RNExceptionCode.BLOCKED.errorCode -> {
               errorMessage.onNext(Pair(R.string.drive_system_error, R.string.drive_system_error_detail))
               retryButtonText.onNext(R.string.drive_system_error_cta)
            }
            else -> {
              unknownError()
            }
          }
        }
        // Runs for every RNException, including after unknownError: details hidden, error shown,
        // help hidden.
        updateErrorDetails(false, true, false)
      }
      else -> {
        // When result.first is true, result.second's errorId and then its message select the text.
        // When it is false, the generic unknownError text is shown.
        val result = ex.isRNHttpException()
        if (result.first) {
          when(result.second.errorId) {
            RNExceptionCode.BLOCKED_RESERVATION.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_blocked_reservation_error, R.string.drive_blocked_reservation_error_detail))
              retryButtonText.onNext(R.string.reservation_expired_technical_find_another)
            }
            RNExceptionCode.DUPLICATE_RESERVATION.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_duplicate_reservation_error, R.string.drive_duplicate_reservation_error_detail))
              retryButtonText.onNext(R.string.drive_duplicate_reservation_error_cta)
            }
            RNExceptionCode.UNKNOWN_REASON.errorCode,
            RNExceptionCode.INTERNAL_SERVER_ERROR.errorCode,
            RNExceptionCode.NETWORK_ERROR.errorCode,
            RNExceptionCode.TECHNICAL_ERROR.errorCode,
            RNExceptionCode.BLOCKED.errorCode -> {
              errorMessage.onNext(Pair(R.string.drive_system_error, R.string.drive_system_error_detail))
              retryButtonText.onNext(R.string.drive_system_error_cta)
            }
            else -> when (result.second.message) {
              // The server message is compared with the text of a string resource, so the two must
              // match exactly for the PIN prompt to appear.
              androidModel.getString(R.string.no_pin_response_error_message) -> {
                errorMessage.onNext(Pair(R.string.drive_no_pin_error, R.string.drive_no_pin_error_detail))
                retryButtonText.onNext(R.string.drive_no_pin_error_cta)
                retryButtonBehavior.onNext(::createPin)
                updateErrorDetails(false, true, false)
              }
              else ->  {
                unknownError()
              }
            }
          }
          updateErrorDetails(false, true, false)
        } else {
          unknownError()
        }
      }
    }
  }

  /**
   * Sets the three visibility flags together, in the order details, error message, help button.
   */
  private fun updateErrorDetails(showCarDetail: Boolean, showErrorMsg: Boolean, showHelp: Boolean) {
    showCarDetails.onNext(showCarDetail)
    showError.onNext(showErrorMsg)
    showHelpButton.onNext(showHelp)
  }

  /**
   * Unknown error
   */
  private fun unknownError() {
    // Leaves retryButtonBehavior and showHelpButton untouched, so they keep their earlier values.
    errorMessage.onNext(Pair(R.string.drive_hold_unavailable, R.string.drive_hold_unavailable_option))
    retryButtonText.onNext(R.string.drive_hold_expire_find_another_button)
    showCarDetails.onNext(false)
    showError.onNext(true)
  }

  /**
   * Will attempt to fetch a rental and
   * restore the details view unless the
   * user has a requested, reserved or booked rental
   */
  private fun fetchLatestRental() {
    // Used after a 504, when the create call may still have succeeded. A requested, reserved or
    // booked rental keeps the hold button hidden and the panel locked. Any other state, or a
    // failed lookup, restores them.
    rentalModel.getLatestRental()
      .subscribe({
        when (it) {
          is Requested, is Reserved, is Booked -> {}
          else -> restoreDetailsView()
        }
      }, {
        restoreDetailsView()
        log(it, this::class.simpleName ?: "Anonymous", "error fetching drive history")
      }).run {
        addDisposable(this)
      }
  }

  /**
   * Will subscribe to rental state.
   *
   * Upon Reserved, Booked, or Parked, the panel is collapsed and
   * the workflow is notified to continue.
   * Upon Cancelled or Ended, observing stops.
   */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun observeRental() {
    rentalDisposable.ifNullOrDisposed {
      rentalDisposable = rentalModel.getRental().observeOn(AndroidSchedulers.mainThread())
          .doFinally {
            isReserving = false
            restoreDetailsView()
          }
        .subscribe({
          // Stored before branching so checkRequestButtonText sees the newest state. Requested,
          // Unknown and any other state keep the stream open.
          rentalState = it
          when (it) {
            is Reserved, is Booked, is Parked -> {
              collapsePanel.onNext(Unit)
              handler.startDriveResWorkflow()
              rentalDisposable?.dispose()
            }
            is Cancelled, is Ended, -> {
              rentalDisposable?.dispose()
            }
            else -> {}
          }
      }, {
        log(it, this::class.simpleName ?: "Anonymous", "error fetching rental")
      })
    }
  }

  /**
   * Get the customer profile so that
   * UI is aware of the customer
   * drive eligibility status
   */
  @SuppressLint("CheckResult")
  private fun completeRegistration() {
    // profile.driveStatus is read after the fetch, and the emitted profile itself is ignored.
    // userInfoFetched is set before branching, so the nested sendHoldRequest for DRIVE_READY
    // cannot start another fetch from its fallback branch.
    customerModel.currentCustomerProfile()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        val driveEligibility = profile.driveStatus
        userInfoFetched = true
        when (driveEligibility) {
          DriveEligibilityStatus.DRIVE_READY -> {
            updateHoldBtnText.onNext(R.string.drive_button_hold)
            sendHoldRequest()
          }
          // FAILED shows the same dialog key as showDenialInfoDialog. IN_PROGRESS and any status
          // not listed change nothing.
          DriveEligibilityStatus.FAILED -> {
            showDialog.onNext("failed")
          }
          DriveEligibilityStatus.NOT_SCANNED,
            DriveEligibilityStatus.VERIFIED -> {
            handler.onCompleteRegistration()
          }
          else -> {}
        }
      },{
        log(it, this::class.simpleName ?: "Anonymous", "Failed to get Drive Eligibility Status")
      })
  }

  /**
   * Handle button text for
   * calls to action
   * when user is trying to reserve
   */
  fun checkRequestButtonText() {
    val customerProfile = profile.customerProfile
    val customerAgreement = profile.isCurrentAgreementUpToDate()
    val driveStatus = profile.driveStatus
    val customerHasPin = customerProfile.hasPin
    // True only when every setup step is done: a PIN, the current agreement, accepted fees and a
    // VERIFIED drive status.
    val isInDriveSetup = customerHasPin && customerAgreement &&
      profile.hasAcceptedFees() && driveStatus == DriveEligibilityStatus.VERIFIED

    var buttonText: Int
    var shouldEnable = true
    var showDenialInfo = false

    // The first match wins. Example: logged in, nothing expired, canReserve false, no rental yet,
    // status VERIFIED but no PIN. isInDriveSetup is false, so the label asks to complete
    // registration and the button stays enabled. With every setup step done, the label reads
    // pending and the button is disabled.
    when {
      !profile.loginStatus -> buttonText = R.string.drive_button_no_login
      profile.isLicenseExpired() && profile.isPaymentExpired() -> buttonText = R.string.update_your_account
      profile.isLicenseExpired() -> buttonText = R.string.update_license_cta
      customerProfile.canReserve && profile.isPaymentExpired() -> buttonText = R.string.update_card_cta_drive
      customerProfile.canReserve && !profile.isCurrentAgreementUpToDate() -> buttonText = R.string.drive_complete_registration
      // Compares by identity with the Unknown object, so once any rental state has arrived, even
      // Cancelled, a non-reserving customer falls through to the plain hold label.
      !customerProfile.canReserve && rentalState === Unknown -> {
        if (driveStatus == DriveEligibilityStatus.FAILED) {
          buttonText = R.string.drive_disqualified_member
          shouldEnable = false
          showDenialInfo = true
        } else if (driveStatus == DriveEligibilityStatus.IN_PROGRESS) {
          buttonText = R.string.drive_pending_member
          shouldEnable = false
        } else if (!isInDriveSetup) {
          buttonText = R.string.drive_complete_registration
        } else {
          buttonText = R.string.drive_pending_member
          shouldEnable = false
        }
      }
      else -> buttonText = R.string.drive_button_hold
    }

    enableHoldButton.onNext(shouldEnable)
    // Qualified because the local showDenialInfo flag shadows the subject of the same name.
    this@DrivePresenter.showDenialInfo.onNext(showDenialInfo)
    updateHoldBtnText.onNext(buttonText)
  }

  /**
   * Show or hide the view, optionally expanding the panel
   */
  fun showView(shouldShowView: Boolean, expandPanel: Boolean = false) {
    showView.onNext(ShowView(shouldShowView, expandPanel))
  }

  /**
   * set walking details in Presenter
   *
   * present walking details in
   * ViewHolder
   *
   * [walkingDetails]
   */
  fun setWalkingDetails(walkingDetails: WalkingDetails) {
    this.walkingDetails.onNext(walkingDetails)
  }

  /**
   * On Drive car selected from list
   */
  fun onListClicked() {
    // Ignored while a rental is active, a hold is in flight, or no car is selected.
    if (!rentalModel.isRentalActive() && !isReserving) {
      selectedCar?.run {
        handler.onListClicked(this)
      }
    }
  }

  /**
   * Track hold button pressed for Facebook and Tune
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  fun trackHoldBtnPress() {
    // Both trackers receive the same event name.
    analyticsModel.trackFbEvent("drive_hold")
    analyticsModel.trackTuneEvent("drive_hold")
  }

  /**
   * Subscribe to selected car
   */
  private fun subscriptions() {
    // The filter records every emission in selectedCar, empty ones included, but passes only
    // present cars. distinctUntilChanged then drops a repeat of the previous car as judged by
    // Optional's equals.
    driveModel.selectedCar()
      .filter {
        selectedCar = it.valueOrNull
        it.isPresent
      }
      .distinctUntilChanged()
      .subscribe({
        // Each newly selected car expands the panel and restarts the pricing, type and ETA
        // lookups. Earlier lookups are disposed, so a slow reply for the previous car cannot
        // overwrite the new one.
        slidingPanelState.onNext(SlidingUpPanelLayout.PanelState.EXPANDED)
        val car = it.valueOrNull!!
        // Fills a missing image from the vehicle-type store by writing into the car object itself
        // before it is published.
        if (car.image.isNullOrEmpty()) {
          car.image = vehicleTypeDatastore.getType(car.type.toString())?.vehicleImageURL
        }
        carInfo.onNext(car)

        pricingDisposable?.dispose()
        // Pricing is looked up by the car id as a string; for example, id 42 reads vehicles["42"].
        // getValue throws when the key is absent, so the result is a log entry and no pricing
        // emission.
        pricingDisposable = driveModel.getPricingInfo(car)
          .zipWith(driveModel.getPriceCaps(car), BiFunction<PricingInfo, List<PriceCap>, PricingWithCaps> { t1, t2 ->
            PricingWithCaps(paymentItems = t1.pricing.vehicles.getValue(car.id.toString()), caps = t2)
          }).subscribe({
              pricingInfo.onNext(it)
            }, {
              log(it, this::class.simpleName ?: "Anonymous", "subscriptions -> driveModel.getPricingInfo(${car.plate})")
            })

        typesDisposable?.dispose()
        typesDisposable = driveModel.getCarTypes().subscribe({ r->
          val type = r.filter { t -> t.id.toInt() == car.type }
          if (type.isNotEmpty())
            carTypeData.onNext(type[0])
          else
            carTypeData.onNext(CarType())
        },
        {
          log(it, this::class.simpleName ?: "Anonymous", "subscriptions -> driveModel.getCarTypes()")
        })
        calculateEta(car.latLng)
      }, {
        // Any error here ends the selected-car subscription until the next attach calls
        // subscriptions again.
        Log.d(this::class.simpleName ?: "Anonymous", "Unable to calculate eta")
      }).run {
        addDisposable(this)
      }
  }

  /**
   * Calculate eta as soon as user selects a car
   * [latlng] is the position of the selected marker
   */
  internal fun calculateEta(latlng: LatLng) {
    etaDisposable?.dispose()
    // Routes from the last known location to the car's position and publishes the walking time and
    // distance. Any previous lookup is disposed first, so only the latest selection reports.
    etaDisposable = locationModel.getLastLocation()
      .flatMap {
        locationModel.getDestinationPathData(
          it.latitude,
          it.longitude,
          latlng.latitude,
          latlng.longitude
        )
      }
      .subscribe({
        setWalkingDetails(WalkingDetails(it.time, it.distance))
      }, {
        log(it, this::class.simpleName ?: "Anonymous", "no last known location")
      })
  }

  /**
   * Refresh Customer Profile as soon as UI is created
   * to update hold button text
   */
  private fun refreshCustomer() {
    customerModel.currentCustomerProfile()
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally {
        checkRequestButtonText()
      }
      .subscribe({},{
        log(it, this::class.simpleName ?: "Anonymous", "Failed to get Drive Eligibility Status")
      }).run {
        addDisposable(this)
      }
  }

  /**
   * Restore the original view state
   *
   * Used after a failed hold request and when rental observation ends
   */
  internal fun restoreDetailsView() {
    // Undoes what sendHoldRequest hides before createRental: shows the hold button and re-enables
    // panel touch.
    showHoldButton.onNext(true)
    enablePanelTouch.onNext(true)
  }

  /**
   * Forter call to onViewCarDetails
   */
  fun onViewCarDetails() {
    forter.onViewCarDetails()
  }

  /**
   * Forter call to onViewPricingDetails
   */
  fun onPricingDetailsClicked() {
    forter.onViewPricingDetails()
  }

  fun showDenialInfoDialog() {
    showDialog.onNext("failed")
  }

  /**
   * Open an email to member support
   */
  fun contactSupport() {
    // The recipient, subject and body all come from string resources.
    androidModel.launchEmailClient(
      androidModel.getString(R.string.account_email_address),
      androidModel.getString(R.string.registration_request_driving_report_email_subject),
      androidModel.getString(R.string.registration_request_driving_report_email_body))
  }

  fun hideError() {
    // Returns from the error view to car details; the help button and retry state stay as they
    // were.
    showCarDetails.onNext(true)
    showError.onNext(false)
  }
}
