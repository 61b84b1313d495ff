/*
 * Validates a phone number and asks CustomerModel to reset its password, reporting validity,
 * success and error messages to the view through three subjects.
 */
package com.dorbetix.dorbetix.workflows.login

import android.util.Patterns
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.net.UnknownHostException
import retrofit2.HttpException

class ResetPasswordPresenter(
        private val customerModel: CustomerModel,
        handler: ResetPasswordEvents
) : BasePresenter<ResetPasswordEvents>(handler) {

    val isValid = PublishSubject.create<Boolean>()
    val infoDialog = PublishSubject.create<String>()
    val showError = PublishSubject.create<Int>()

    fun validatePhoneNumber(phone: CharSequence?) {
        // Needs both a pattern match and at least 10 characters; null input, or a 9-character
        // match, gives false.
        isValid.onNext(phone != null && Patterns.PHONE.matcher(phone).matches() && phone.length >= 10)
    }

    fun resetPassword(phone: String) {
        customerModel.resetPassword(phone).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { infoDialog.onNext("go") },
                {
                    // Maps no network to a connectivity message, HTTP 400 to a bad-phone message
                    // and anything else to a generic one, then logs the error.
                    when {
                        it is UnknownHostException -> showError.onNext(R.string.network_connectivity_error)
                        it is HttpException && it.code() == 400 -> showError.onNext(R.string.reset_password_bad_phone)
                        else -> showError.onNext(R.string.reset_password_unknown_error)
                    }
                    log(it, this::class.simpleName ?: "Anonymous", "reset password")
                })
    }
}
