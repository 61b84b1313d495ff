/*
 * Watches the rental while the start-car screen is attached and turns its status into flags the
 * view observes. onAttach subscribes to the rental stream on the main thread. The first Booked
 * status sets animate and then disposes that same subscription, so no later status is handled. A
 * Cancelled, Ended or Unknown status sets showRentalExpiry. A stream error is logged and ends the
 * flow through handler.onCancel. help and updateStartCarMessage read string resources and either
 * open a link or push header and body text.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.Unknown
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import kotlin.Pair

class StartCarPresenter(
    val car: SingleSubject<DriveCar>,
    private val rentalModel: RentalModel,
    private val androidModel: AndroidModel,
    handler: StartCarEvents
) : BasePresenter<StartCarEvents>(handler) {

    private var rentalDisposable: Disposable? = null

    /**
     * The BehaviorSubjects replay their latest value to a view that subscribes late. updateMessage
     * is a PublishSubject, so only current subscribers see a message.
     */
    val animate = BehaviorSubject.create<Boolean>()
    val showRentalExpiry = BehaviorSubject.create<Boolean>()
    val updateMessage = PublishSubject.create<Pair<String, String>>()

    override fun onAttach() {
        rentalDisposable = addDisposable(rentalModel.getRental()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    when (it) {
                        is Booked -> {
                            animate.onNext(true)
                            rentalDisposable?.dispose()
                        }
                        else -> {}
                    }
                    when (it) {
                        is Cancelled, is Ended, Unknown -> {
                            showRentalExpiry.onNext(true)
                        }
                        else -> {}
                    }

                },
                { e ->
                    e.log(this::class.simpleName ?: "Anonymous")
                    handler.onCancel()
                }
            ))

    }

    fun help() {
        androidModel.openLink(androidModel.getString(R.string.help_page_url))
    }

    fun updateStartCarMessage() {
        updateMessage.onNext(
            Pair(
                androidModel.getString(R.string.star_car_header2),
                androidModel.getString(R.string.star_car_body2)
            )
        )
    }
}
