/*
 * Drives one ride from destination entry or a live trip through rating, optional app review,
 * summary and receipt, then finishes. A StateMachine maps each event object to a transition
 * between State values; doAction attaches work to a transition and onEntry to arriving in a state,
 * and that work mostly pushes or pops presenters. Presenter callbacks implemented here turn user
 * actions into events, first storing any data that getPresenter reads when it builds the next
 * screen. The trip and receipt id are written to and read from the saved-state Bundle.
 */
package com.dorbetix.dorbetix.workflows.ride

import android.os.Bundle
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.Trip
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.DriverUnassigned
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.LogoutSuccess
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.RouteEntered
import com.dorbetix.dorbetix.workflows.TripFinished
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.profile.ReceiptPresenter
import com.dorbetix.dorbetix.workflows.shared.RequestReviewPresenter
import com.dorbetix.dorbetix.workflows.shared.RoutePresenter
import com.dorbetix.dorbetix.workflows.shared.SavedAddressPresenter
import io.reactivex.subjects.BehaviorSubject

private const val STATE_RIDE = "RIDE"
private const val STATE_RECEIPT = "RECEIPT"

class RideWorkflow(
        override val provider: ModelProvider,
        val start: InitialState?
) : BaseWorkflow(), RoutePresenter.Events, RideSummaryPresenter.Events,
        TripEvents, RateRidePresenter.Events, RadioPresenter.Events,
        ReceiptPresenter.Events, SavedAddressPresenter.Events,
        RideCancelReasonEvents, RequestReviewPresenter.Events, DriverDetailsPresenter.Events {

  /**
   * Set from the starting trip or a receipt tap; receiptPresenter needs it non-null when RECEIPT
   * is entered.
   */
  private var receiptId: String? = null
  /**
   * Must be set before RATE_DRIVER or SUMMARY is entered: their entry actions push no screen while
   * it is null, and the presenter factories dereference it with !!.
   */
  private var trip: Trip.Finished? = null
  private var addressType: AddressType? = null
  private var radioStation: RadioStation = RadioStation()

  /**
   * Shared with routePresenter and seeded once from the location model, so the route screen starts
   * with the current details.
   */
  private val routeDetails = BehaviorSubject.create<RouteDetails>()

  init {
    routeDetails.onNext(provider.locationModel().getRouteDetails())
  }

  /**
   * START is the initial state, and start() fires the first event that leaves it. Transitions that
   * call popPresenter remove the current screen and rely on the target state's onEntry action to
   * push the next one.
   */
  override val stateMachine = StateMachine(RideWorkflow::class.simpleName
      ?: "Anonymous", RideWorkflow.State.START,
      doAction(transition(RideWorkflow.State.START, EnterDestination::class, RideWorkflow.State.ENTER_DESTINATION)) {
        startPresenter(PresenterKey.EDIT_ROUTE)
      },
      doAction(transition(RideWorkflow.State.START, StartTrip::class, RideWorkflow.State.TRIP)) {
        startPresenter(PresenterKey.TRIP)
      },
      transition(RideWorkflow.State.START, RateDriver::class, RideWorkflow.State.RATE_DRIVER),

      transition(RideWorkflow.State.ENTER_DESTINATION, Undo::class, RideWorkflow.State.FINISH),
      doAction(transition(RideWorkflow.State.ENTER_DESTINATION, EditAddress::class, RideWorkflow.State.EDIT_ADDRESS)) {
        startPresenter(PresenterKey.EDIT_ADDRESS)
      },

      doAction(transition(RideWorkflow.State.EDIT_ADDRESS, Undo::class, RideWorkflow.State.ENTER_DESTINATION)) {
        popPresenter()
      },

      transition(RideWorkflow.State.TRIP, Ended::class, RideWorkflow.State.FINISH),
      transition(RideWorkflow.State.TRIP, CancelRide::class, RideWorkflow.State.CANCEL_RIDE),
      transition(RideWorkflow.State.TRIP, DriverDetails::class, RideWorkflow.State.DRIVER_DETAILS),

      doAction(transition(RideWorkflow.State.DRIVER_DETAILS, Undo::class, RideWorkflow.State.TRIP)) {
        popPresenter()
      },

      doAction(transition(RideWorkflow.State.CANCEL_RIDE, Ended::class, RideWorkflow.State.FINISH)) {
        popPresenter()
      },

      doAction(transition(RideWorkflow.State.TRIP, RateDriver::class, RideWorkflow.State.RATE_DRIVER)) {
        popPresenter()
      },

      doAction(transition(RideWorkflow.State.RATE_DRIVER, Summary::class, RideWorkflow.State.SUMMARY)) {
        popPresenter()
      },
      doAction(transition(RideWorkflow.State.RATE_DRIVER, RequestReview::class, RideWorkflow.State.REQUEST_REVIEW)) {
        // Going to the review prompt clears the stack back to the screen tagged WorkflowKey.MAIN
        // instead of popping one presenter, then pushes the review presenter.
        popToTag(WorkflowKey.MAIN)
        startPresenter(PresenterKey.REQUEST_REVIEW)
      },

      doAction(transition(RideWorkflow.State.REQUEST_REVIEW, Summary::class, RideWorkflow.State.SUMMARY)) {
        popPresenter()
      },

      transition(RideWorkflow.State.SUMMARY, Undo::class, RideWorkflow.State.FINISH),
      doAction(transition(RideWorkflow.State.SUMMARY, Receipt::class, RideWorkflow.State.RECEIPT)) {
        // The summary is popped here and the receipt screen is pushed by the RECEIPT entry action;
        // Undo from the receipt then finishes the workflow.
        popPresenter()
      },

      transition(RideWorkflow.State.RECEIPT, Undo::class, RideWorkflow.State.FINISH),

      transition(RideWorkflow.State.TRIP, LogoutSuccess::class, RideWorkflow.State.FINISH),
      transition(RideWorkflow.State.TRIP, Radio::class, RideWorkflow.State.RADIO),

      doAction(transition(RideWorkflow.State.RADIO, Undo::class, RideWorkflow.State.TRIP)) {
        popPresenter()
      },

      onEntry(RideWorkflow.State.RECEIPT) {
        startPresenter(PresenterKey.RECEIPT)
      },

      onEntry(RideWorkflow.State.SUMMARY) {
        // A null trip leaves SUMMARY entered with no new screen pushed.
        if (trip != null) {
          startPresenter(PresenterKey.RIDE_SUMMARY)
        }
      },

      onEntry(RideWorkflow.State.FINISH) {
        // Reached from ENTER_DESTINATION, TRIP, CANCEL_RIDE, SUMMARY and RECEIPT; pops the screen
        // still on top before ending the workflow.
        popPresenter()
        finish()
      },

      onEntry(RideWorkflow.State.RATE_DRIVER) {
        if (trip != null) {
          startPresenter(PresenterKey.RATE_DRIVER)
        }
      },

      onEntry(RideWorkflow.State.RADIO) {
        startPresenter(PresenterKey.RADIO)
      },

      onEntry(RideWorkflow.State.CANCEL_RIDE) {
        startPresenter(PresenterKey.RIDE_CANCEL_REASON)
      },

      onEntry(RideWorkflow.State.DRIVER_DETAILS) {
        startPresenter(PresenterKey.DRIVER_DETAILS)
      }
  )

  override fun start() {
    super.start()
    // Chooses the first event: destination-type starts open route entry, a finished trip goes
    // straight to rating after its id and data are stored, and anything else, including a null
    // start, opens the live trip screen.
    when (start) {
      InitialState.Destination -> event(EnterDestination)
      is InitialState.TripFinished -> {
        // Stored before the event so the RATE_DRIVER entry action finds a trip.
        receiptId = start.trip.id
        trip = start.trip
        event(RateDriver)
      }
      is InitialState.DestinationLocationOutsideDropoffArea -> event(EnterDestination)
      is InitialState.PickupLocationOutsidePickupArea -> event(EnterDestination)
      else -> event(StartTrip)
    }
  }

  override fun onGlobalEvent(globalEvent: GlobalEvent) {
    when (globalEvent) {
      // Only logout is forwarded, and only TRIP has a transition for it, leading to FINISH; every
      // other global event is ignored.
      LogoutSuccess -> event(globalEvent)
      else -> {}
    }
  }

  override fun onSaveState(outState: Bundle) {
    super.onSaveState(outState)
    outState.putString("RECEIPT", receiptId)
    outState.putParcelable("RIDE", trip)
  }

  override fun onRestoreState(state: Bundle) {
    // Fields are read back before super.onRestoreState, so they are set before any base restore
    // logic runs.
    receiptId = state.getString("RECEIPT")
    trip = state.getParcelable("RIDE")
    super.onRestoreState(state)
  }

  override fun onAddressSaved(type: AddressType, newAddress: Address) {

  }

  override fun onReceiptClick(id: String) {
    receiptId = id
    event(Receipt)
  }

  override fun onDriverClicked() { event(DriverDetails) }

  override fun onRouteEntered() {
    // Copies the latest route the route screen put into routeDetails, or an empty RouteDetails if
    // there is none, then broadcasts RouteEntered; Undo from ENTER_DESTINATION finishes the
    // workflow.
    provider.rideModel().routeDetails = routeDetails.value ?: RouteDetails()
    sendGlobalEvent(RouteEntered)
    event(Undo)
  }

  override fun onSavedAddressClick(addressType: AddressType) {
    this.addressType = addressType
    event(EditAddress)
  }

  override fun onCancellationReason() {
    // Ends the same way as a no-show: other workflows hear TripFinished and CANCEL_RIDE moves to
    // FINISH.
    sendGlobalEvent(TripFinished)
    event(Ended)
  }


  override fun onCancelRide() { event(CancelRide) }

  override fun onFinished(trip: Trip.Finished) {
    sendGlobalEvent(TripFinished)
    // Stored before RateDriver so the rating presenter can be built from it.
    this.trip = trip
    event(RateDriver)
  }

  override fun onNoShow() {
    sendGlobalEvent(TripFinished)
    event(Ended)
  }

  override fun onRadioClicked(radioStation: RadioStation) {
    this.radioStation = radioStation
    event(Radio)
  }

  override fun onDriverUnassigned() {
    sendGlobalEvent(DriverUnassigned)
    event(Ended)
  }

  override fun setStation(radioStation: RadioStation?) {
    // Undo first returns from RADIO to TRIP, then the chosen station goes to the shared trip
    // presenter; a null station leaves preferences unchanged.
    event(Undo)
    tripPresenter.setRadioStation(radioStation)
  }

  override fun onNextClicked(rating: Int?) {
    // A rating that meets the customer model's review criteria sends the user to the app-review
    // prompt before the summary; any other rating goes straight to the summary.
    if (provider.customerModel().meetsReviewCriteria(rating)) {
      event(RequestReview)
    } else {
      event(Summary)
    }
  }

  override fun onMaybeLater(rentalId: String) {
    event(Summary)
  }

  override fun onReviewApp(rentalId: String) {
    provider.androidModel().reviewApp()
    provider.customerModel().setHasReviewedApp()
    event(Summary)
  }

  override fun getPresenter(key: PresenterKey): BasePresenter<*> {
    // Route, trip, cancel-reason and review presenters are lazy and reused on each request; the
    // other keys build a fresh presenter from the current fields each time, which throws if a
    // field it needs is null. Unlisted keys throw IllegalArgumentException.
    return when (key) {
      PresenterKey.EDIT_ROUTE -> routePresenter
      PresenterKey.TRIP -> tripPresenter
      PresenterKey.RIDE_SUMMARY -> summaryPresenter()
      PresenterKey.RATE_DRIVER -> ratePresenter()
      PresenterKey.RADIO -> radioPresenter()
      PresenterKey.RECEIPT -> receiptPresenter()
      PresenterKey.EDIT_ADDRESS -> savedAddressPresenter()
      PresenterKey.RIDE_CANCEL_REASON -> rideCancelReasonPresenter
      PresenterKey.REQUEST_REVIEW -> reviewAppPresenter
      PresenterKey.DRIVER_DETAILS -> DriverDetailsPresenter(
          provider.rideModel(),
          provider.analyticsModel(),
          this
      )
      else -> throw IllegalArgumentException("unknown $key")
    }
  }

  private val routePresenter by lazy {
    RoutePresenter(false, false,
        routeDetails,
        provider.addressModel(),
        provider.serviceRegionModel(),
        provider.locationModel(),
        provider.analyticsModel(),
        provider.sharedModel(),
        this
    )
  }

  /**
   * Public because setStation reaches it directly, so the same instance receives the station
   * chosen on the radio screen.
   */
  val tripPresenter by lazy {
    TripPresenter(
        provider.customerModel(),
        provider.androidModel(),
        provider.rideModel(),
        provider.analyticsModel(),
        this
    )
  }

  private val rideCancelReasonPresenter by lazy {
    RideCancellationReasonPresenter(this, provider.rideModel())
  }

  private val reviewAppPresenter by lazy {
    RequestReviewPresenter(this)
  }

  private fun savedAddressPresenter() = SavedAddressPresenter(
      addressType!!,
      null,
      provider.addressModel(),
      provider.locationModel(),
      provider.customerModel(),
      this
  )

  private fun summaryPresenter() = RideSummaryPresenter(
      trip = trip!!,
      analyticsModel = provider.analyticsModel(),
      handler = this)

  private fun ratePresenter() = RateRidePresenter(
      trip = trip!!,
      customerModel = provider.customerModel(),
      rideModel = provider.rideModel(),
      forterModel = provider.forterModel(),
      analyticsModel = provider.analyticsModel(),
      handler = this)

  private fun radioPresenter() = RadioPresenter(
      radioStation = radioStation,
      rideModel = provider.rideModel(),
      customerModel = provider.customerModel(),
      analyticsModel = provider.analyticsModel(),
      handler = this
  )

  private fun receiptPresenter() = ReceiptPresenter(
      id = receiptId!!,
      customerModel = provider.customerModel(),
      analyticsModel = provider.analyticsModel(),
      isDrive = false,
      handler = this
  )

  enum class State {
    START, TRIP, ENTER_DESTINATION, RATE_DRIVER, DRIVER_DETAILS, EDIT_ADDRESS, SUMMARY, RECEIPT, RADIO, CANCEL_RIDE,
    FINISH, REQUEST_REVIEW
  }
}
