/*
 * Keeps the drive workflow in step with the live rental stream: every rental update is handled on
 * the main thread, first by status and then, for active rentals, by PIN event. Status handling
 * clears or sets the car-parked presenter's PIN flag, finishes the workflow on cancellation and
 * starts the proximity service after a successful unlock of a reserved rental. The resulting
 * disposable is stored on the workflow, whose finish() disposes it.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.util.Log

import com.dorbetix.model.business.ActiveRental
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.services.dorbetix.channels.DoorStatus
import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlResult
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.services.ProximityService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * A function object, so it can be handed to ifNullOrDisposed as the action that creates the
 * subscription.
 */
internal class ListenRentalMessagesAction(
        private val workflow: DriveReservationWorkflow
) : () -> Unit {

    override operator fun invoke() {
        workflow.rentalEventDisposable = workflow.provider.rentalModel()
                .getRental()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { rental: Rental ->
                    when (rental) {
                        is Cancelled -> {
                            // A cancelled rental clears the PIN flag and finishes the workflow
                            // unless the car-parked presenter reports isCancelling.
                            workflow.carParkedPresenter.pinRequested = false
                            if (!workflow.carParkedPresenter.isCancelling) {
                                workflow.event(Finish)
                            }
                        }
                        is Booked, is Ended -> {
                            workflow.carParkedPresenter.pinRequested = false
                        }
                        is Reserved -> {
                            // The proximity service starts only when a reserved rental's latest
                            // command left the doors UNLOCKED with SUCCESS; this check runs again
                            // on every such update.
                            if (rental.command?.doorStatus == DoorStatus.UNLOCKED &&
                                    rental.command?.result == RemoteControlResult.SUCCESS) {
                                workflow.provider.androidModel().startService(ProximityService::class.java)
                            }
                        }
                        else -> {}
                    }
                    // PIN handling runs after the status handling, for any ActiveRental.
                    if (rental is ActiveRental) {
                        val pinEvent = rental.pinEvent
                        when (pinEvent) {
                            PINEvent.PIN_REQUEST -> {
                                // Outside ENTER_PIN, a PIN request vibrates, flags the car-parked
                                // presenter and sends EnterPin; inside ENTER_PIN repeated requests
                                // are ignored.
                                if (workflow.stateMachine.currentState != State.ENTER_PIN) {
                                    workflow.provider.androidModel().vibrate()
                                    workflow.carParkedPresenter.pinRequested = true
                                    workflow.event(EnterPin)
                                }
                            }
                            PINEvent.PIN_REVOKE -> {
                                // A revoke is acted on only while the PIN screen is current.
                                if (workflow.stateMachine.currentState == State.ENTER_PIN) {
                                    workflow.onPinRevoke()
                                }
                            }
                            PINEvent.PIN_BLOCK, PINEvent.UNKNOWN -> {
                                // These PIN events are only logged.
                                Log.i(workflow::class.simpleName ?: "Anonymous", "Unhandled PIN event: $pinEvent")
                            }
                            else -> {}
                        }
                    }
                }, Consumer { error: Throwable ->
                    error.log(workflow::class.simpleName ?: "Anonymous", "listen rental messages")
                })
    }
}
