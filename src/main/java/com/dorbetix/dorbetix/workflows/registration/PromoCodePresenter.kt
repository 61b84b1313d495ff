/*
 * Backs the promo code screen. On attach it reads the promo balance, keeps the unexpired credits
 * with the latest expiry first, and publishes the formatted balance together with that list.
 * Entering a code adds it on the server and reads the balance again, then publishes the new entry
 * with an updated total and asks for a dialog. The view gets every result only through the Rx
 * subjects, and errors arrive as string resource ids on setError.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.annotation.SuppressLint
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.services.dorbetix.endpoints.PromoBalance
import com.dorbetix.model.services.dorbetix.endpoints.PromoCodeInfo
import com.dorbetix.model.util.log
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.formatDecimal
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.Date

class PromoCodePresenter(
    handler: PromoCodeEvents,
    private val androidModel: AndroidModel,
    private val registrationModel: RegistrationModel
) : BasePresenter<PromoCodeEvents>(handler) {
    /**
     * These are BehaviorSubjects, so a view that subscribes after a load or an error still gets
     * the latest value.
     */
    val updatePromoList = BehaviorSubject.create<Pair<String, PromoData>>()
    val loadPromoList = BehaviorSubject.create<Pair<String, MutableList<PromoData>>>()
    val setError = BehaviorSubject.create<Int>()
    val hideError = BehaviorSubject.create<Boolean>()
    val enableAddPromo = BehaviorSubject.create<Boolean>()
    /**
     * This is a PublishSubject, so only views subscribed at that moment see the dialog signal, and
     * it is not replayed on resubscribe.
     */
    val showDialog = PublishSubject.create<Boolean>()
    val promoCodeTxt = BehaviorSubject.create<String>()

    override fun onAttach() {
        registrationModel.getPromoBalance().subscribe({

            // Null credits give an empty list. A credit that expires now or earlier is dropped,
            // and the rest are sorted in place with the latest expiry first.
            val promoList = it.credits
                ?.filter { promo -> promo.usage_expiry_datetime.parseUtcDate().isNotExpired() }
                ?.mapTo(ArrayList<PromoData>()) { promo -> PromoData(promo, androidModel) }
                ?.apply { sortWithDate(this) } ?: ArrayList<PromoData>()

            loadPromoList.onNext(
                Pair(
                    androidModel.getString(
                        R.string.currency_with_cost,
                        it.usable_balance_amount.formatDecimal()
                    ), promoList
                )
            )
            // A successful load clears any earlier error.
            hideError.onNext(true)
        }, {
            setError.onNext(R.string.promo_code_error2)
            log(it, this::class.simpleName ?: "Anonymous", "Ger Promo Balance failed.")
        }).let { addDisposable(it) }
    }

    @SuppressLint("CheckResult")
    fun onGoBtnClicked(code: String) {
        // Clears the previous error message before the request runs.
        setError.onNext(R.string.empty_string)
        registrationModel
            .addPromoCode(code)
            .zipWith(
                registrationModel.getPromoBalance(),
                BiFunction { promoCodeInfo: PromoCodeInfo, promoBalance: PromoBalance ->
                    val promoData = PromoData(promoCodeInfo, androidModel)
                    // Example: a usable balance of 10.0, a coupon of 5.0 and credits that don't
                    // list the code yet give 15.0. If the code is already listed, its amount is
                    // taken to be in the balance and 10.0 is shown.
                    val updateCost =
                        if (!isBalanceUpdated(promoBalance, code))
                            promoBalance.usable_balance_amount + promoCodeInfo.coupon_amount
                        else promoBalance.usable_balance_amount
                    Pair(
                        androidModel.getString(
                            R.string.currency_with_cost,
                            updateCost.formatDecimal()
                        ), promoData
                    )
                })
            .subscribe({

                updatePromoList.onNext(it)
                showDialog.onNext(true)

            }, {
                // A failure of either the add or the balance read ends here, because zip fails
                // when either of its sources fails.
                setError.onNext(R.string.promo_code_error3)
                log(it, this::class.simpleName ?: "Anonymous")
            })
    }

    /**
     * True only when a credit's coupon_code equals the entered code, in any case (the server
     * answers its own spelling). Null credits give false.
     */
    private fun isBalanceUpdated(
        balance: PromoBalance,
        added: String
    ) = balance.credits?.filter { it.coupon_code.equals(added, true) }?.any()
            ?: false


    fun onPromoTextChanged(promo: String) {
        // Any non-empty text enables the button, even text that is only whitespace.
        enableAddPromo.onNext(promo.isNotEmpty())
    }


    /**
     * The test is strictly after the current time, so an expiry equal to now counts as expired.
     */
    private fun Date.isNotExpired() = after(Date())

    /**
     * Sorts in descending order of expiry.
     */
    private fun sortWithDate(list: MutableList<PromoData>): Unit =
        list.sortWith(kotlin.Comparator { d1, d2 -> d2.expiryDate.compareTo(d1.expiryDate) })


    fun setPromoId(promoId: String?) {
        // A null id emits nothing; promoCodeTxt keeps the code for the view, which may subscribe
        // only after the screen's push.
        promoId?.apply {
            promoCodeTxt.onNext(promoId)
        }
    }

}
