/*
 * Holds card and billing fields as a mutable parcelable record, with -1 marking an unset month or
 * year. The validity checks read these fields directly, and data copies them into a fresh CardData
 * whenever it is read.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.annotation.SuppressLint
import android.os.Parcelable
import com.dorbetix.model.business.CardData
import com.dorbetix.model.services.system.MailingAddress
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class PaymentDetails(
    var cardNo: String = "",
    var name: String = "",
    var month: Int = -1,
    var year: Int = -1,
    var cvc: String = "",
    var address1: String = "",
    var address2: String = "",
    var city: String = "",
    var state: String = "",
    var zip: String = ""
): Parcelable {

    /**
     * Yields an empty string when either part is unset, so isValid sees it as blank; month 3 and
     * year 25 give "03/25".
     */
    fun expiry(): String{
        return if(month == -1 || year == -1) ""
        else "${format(month)}/$year"
    }

    /**
     * Billing fields are not checked here, only card number, name, expiry and cvc.
     */
    fun isValid(): Boolean{
        val values = listOf(cardNo, name, expiry(), cvc)
        return values.all { it.isNotBlank() }
    }

    fun isBillingValid(): Boolean{
        return listOf(address1, city, state, zip).any { it.isNotBlank() }
    }

    /**
     * Pads single-digit values with a leading zero, so 7 becomes "07" while 12 stays "12".
     */
    fun format(month: Int) = when{
        month < 10 -> "0$month"
        else -> "$month"
    }

    /**
     * Overwrites all five billing fields from the address, including blank values.
     */
    fun setBillingAddress(address: MailingAddress) = with(address){
        this@PaymentDetails.address1 = line1
        this@PaymentDetails.address2 = line2
        this@PaymentDetails.city = city
        this@PaymentDetails.state = state
        this@PaymentDetails.zip = zip
    }

    /**
     * Builds a new CardData on each access from the current field values.
     */
    val data: CardData
        get() = CardData(
            cardNo,
            month,
            year,
            cvc,
            name,
            address1,
            address2,
            city,
            state,
            zip
        )


}
