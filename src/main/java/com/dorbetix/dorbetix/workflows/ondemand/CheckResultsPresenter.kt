/*
 * Drives a screen listing the checks that failed before parking or ending a trip, exposing its
 * texts and button states as BehaviorSubjects a view can observe. onAttach subscribes to the
 * rental model's failed-check results, picks the park or end-trip list by endTrip, and redraws
 * through initView. retry and accept branch on which special checks are present: they hand control
 * to the handler (onLock, onTrip, onParked), ask the model to rerun the checks, or submit the
 * acceptable failures. retry, accept and the redraws read checkResults, so they must not run
 * before the first emission has set it.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.annotation.SuppressLint
import androidx.annotation.StringRes

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.CheckResult
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject

@SuppressLint("CheckResult")
class CheckResultsPresenter(private val rentalModel: RentalModel, private val androidModel: AndroidModel,
                            val car: SingleSubject<DriveCar>, handler: CheckResultsEvents): BasePresenter<CheckResultsEvents>(handler) {

    /**
     * Assigned only by the onAttach subscription and by acceptResults; reading it before either
     * throws UninitializedPropertyAccessException.
     */
    lateinit var checkResults: List<CheckResult>

    /**
     * A check missing from this map is listed by its toString() instead of a localized message.
     */
    private var errorResource = mapOf(
            CheckResult.BOOKING_END_CONFIRMATION_CHECK to R.string.check_result_booking_end_confirmation,
            CheckResult.DOORS_CHECK to R.string.check_result_doors,
            CheckResult.DOORS_OPENED_BEFORE_CHECK to R.string.check_result_doors_opened_before,
            CheckResult.ENGINE_CHECK to R.string.check_result_engine,
            CheckResult.FORBIDDEN_PARKING_ZONE_CHECK to R.string.check_result_forbidden_parking_zone,
            CheckResult.PROHIBITED_PARKING_ZONE_CHECK to R.string.check_result_prohibited_parking_zone,
            CheckResult.PARKING_INFO_CHECK to R.string.check_result_parking_info,
            CheckResult.PARKING_ZONE_CHECK to R.string.check_result_parking_zone,
            CheckResult.ROOF_CHECK to R.string.check_result_roof,
            CheckResult.SERVICE_DAG_CHECK to R.string.check_result_service_dag,
            CheckResult.SIGNAL_STRENGTH_CHECK to R.string.check_result_signal_strength,
            CheckResult.SPECIAL_AREA_CHECK to R.string.check_result_special_area,
            CheckResult.FAKE_CHECK to R.string.check_result_fake,
            CheckResult.WINDOWS_CHECK to R.string.check_result_windows
    )

    /**
     * True only when the chosen mode had no failures; retry then locks instead of rerunning the
     * checks.
     */
    private var checkCleared: Boolean = false
    /**
     * True selects endTripChecks and the ending-trip title; false selects parkChecks and the
     * parking title.
     */
    var endTrip: Boolean = true
    /**
     * Decides where handleBack returns: onParked when true, onTrip otherwise.
     */
    var isParked: Boolean = true

    /**
     * Placeholder texts until the first initView pushes localized strings.
     */
    val title = BehaviorSubject.createDefault("")
    val instructions = BehaviorSubject.createDefault("")
    val errors = BehaviorSubject.createDefault("")
    val accept = BehaviorSubject.createDefault("ACCEPT")
    val retry = BehaviorSubject.createDefault("RETRY")
    val enableRetryButton = BehaviorSubject.createDefault(false)
    val enableAcceptButton = BehaviorSubject.createDefault(true)

    override fun onAttach() {
        super.onAttach()

        enableRetryButton.onNext(true)

        // Failed checks of the current mode; no failures means the checks are cleared
        addDisposables(rentalModel.checkFailResults()
                .subscribe { checkFailResults ->
                    var cc = false
                    // Example: with endTrip false, empty parkChecks and non-empty endTripChecks,
                    // both conditions fail and the checks count as cleared.
                    if (checkFailResults.parkChecks.isNotEmpty() && !endTrip) checkResults = checkFailResults.parkChecks
                    else if (checkFailResults.endTripChecks.isNotEmpty() && endTrip) checkResults = checkFailResults.endTripChecks
                    else {
                        checkResults = emptyList()
                        cc = true
                    }
                    checkCleared = cc
                    initView()
                })

    }

    override fun handleBack(): Boolean {
        if (isParked) handler.onParked()
        else handler.onTrip()
        return true
    }

    fun help() {
        androidModel.openLink(androidModel.getString(R.string.help_page_url))
    }

    fun retry() {
        // If no failure is acceptable, acceptResults only redraws and the block never runs, so no
        // lock happens.
        if (isBookEndConfirmation()) acceptResults {
            handler.onLock(endTrip)
        } else if (isOutsideOfHomeArea()){
            // Locks with false whatever endTrip is.
            handler.onLock(false)
        } else if (checkCleared) {
            handler.onLock(endTrip)
        } else {
            // doFinally re-enables the button whether the rerun completes or errors.
            enableRetryButton.onNext(false)
            rentalModel.retryCheckResults().doFinally { enableRetryButton.onNext(true) }
                    .subscribe({}, { it.log(this::class.simpleName ?: "Anonymous", "couldn't retry check results") })
        }
    }

    fun accept() {
        // In the confirmation views this button carries the confirmation-no text, so it leaves the
        // screen the way back does.
        if (isBookEndConfirmation()){
            handleBack()
        } else if (isOutsideOfHomeArea()){
            handler.onTrip()
        } else if (onlyConfirmation()) {
            acceptResults()
        }
    }

    /**
     * Without a block, an emptied list calls retry, which reruns the checks: checkCleared is still
     * false because there were failures.
     */
    private fun acceptResults(block: (() -> Unit)? = null) {
        val fails = checkResults.filter { it.accept }
        if (fails.isNotEmpty()) {
            enableAcceptButton.onNext(false)
            enableRetryButton.onNext(false)
            // observeOn puts the subject updates, the redraw and the block on the main thread.
            rentalModel.acceptCheckResults(fails).observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        enableAcceptButton.onNext(true)
                        enableRetryButton.onNext(true)
                    }
                    .subscribe({
                        // Example: with failures A (accept) and B (not accept), only A is sent,
                        // and on success checkResults becomes [B] before the redraw.
                        checkResults = checkResults.minus(fails)
                        initView()
                        if (block == null) {
                            if (checkResults.isEmpty()) retry()
                        } else block()
                    }, {
                        it.log(this::class.simpleName ?: "Anonymous")
                    })
        } else {
            initView()
        }
    }

    /**
     * Branch order sets priority: a doors-opened-before failure wins even if the list also holds
     * parking-zone or booking-end checks. The last branch lists only failures that cannot be
     * accepted.
     */
    private fun initView() {
        when {
            isDoorOpenBefore() -> initViewSpecial(title(),
                    R.string.trip_options_retry,
                    R.string.empty_string,
                    R.string.check_result_doors_opened_before)
            isOutsideOfHomeArea() -> initViewSpecial(R.string.ending_trip_confirmation_title,
                    R.string.out_of_home_area_confirmation_yes,
                    R.string.out_of_home_area_confirmation_no,
                    R.string.check_result_parking_zone)
            isBookEndConfirmation() -> initViewSpecial(R.string.ending_trip_confirmation_title,
                    R.string.ending_trip_confirmation_yes,
                    R.string.ending_trip_confirmation_no,
                    R.string.check_result_booking_end_confirmation)
            onlyConfirmation() -> initViewWithCheckMessages(title(),
                    R.string.trip_options_retry, R.string.trip_options_accept)
            else -> initViewWithCheckMessages(title(),
                    R.string.trip_options_retry, R.string.empty_string) { !it.accept }
        }
    }

    private fun title(): Int = if (endTrip) R.string.trip_options_ending_trip_title else R.string.trip_options_parking_title

    private fun initViewSpecial(@StringRes titleRes: Int, @StringRes retryRes: Int, @StringRes acceptRes: Int,
                                @StringRes instructionsRes: Int) {
        title.onNext(androidModel.getString(titleRes))
        instructions.onNext(androidModel.getString(instructionsRes))
        errors.onNext("")
        accept.onNext(androidModel.getString(acceptRes))
        retry.onNext(androidModel.getString(retryRes))
    }

    private fun initViewWithCheckMessages(@StringRes titleRes: Int, @StringRes retryRes: Int, @StringRes acceptRes: Int,
                                          check: (CheckResult) -> Boolean = {true}) {
        title.onNext(androidModel.getString(titleRes))
        instructions.onNext(androidModel.getString(R.string.trip_options_instructions))

        // One bullet line per failure, e.g. two failures give "• first\n• second\n"; an empty list
        // gives an empty string.
        val errorString = checkResults.filter(check).fold(StringBuilder()) { acc, a ->
            val s = errorResource[a]?.let { androidModel.getString(it) } ?: a.toString()
            acc.append("• $s\n")
        }

        errors.onNext(errorString.toString())
        accept.onNext(androidModel.getString(acceptRes))
        retry.onNext(androidModel.getString(retryRes))
    }

    private fun isBookEndConfirmation(): Boolean = checkResults.any { it == CheckResult.BOOKING_END_CONFIRMATION_CHECK }
    private fun isDoorOpenBefore(): Boolean = checkResults.any { it == CheckResult.DOORS_OPENED_BEFORE_CHECK }
    private fun isOutsideOfHomeArea(): Boolean = checkResults.any { it == CheckResult.PARKING_ZONE_CHECK }

    /**
     * all returns true on an empty list, so a cleared result counts as confirmation only.
     */
    private fun onlyConfirmation(): Boolean = checkResults.all(CheckResult::accept)
}
