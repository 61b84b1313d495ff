/*
 * Combines payment details, stored addresses and a customer profile into one AccountProfile, as an
 * RxJava three-way combiner. The name is built from the capitalized first and last names, and the
 * phone goes through phoneFormat.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail
import com.dorbetix.model.services.system.CustomerProfile
import com.dorbetix.model.util.phoneFormat
import io.reactivex.functions.Function3

internal object AccountProfileBuilder :
    Function3<List<PaymentDetail>, List<Address>, CustomerProfile, AccountProfile> {

    override fun apply(
        ccList: List<PaymentDetail>,
        addressList: List<Address>,
        profile: CustomerProfile
    ): AccountProfile {
        // need to bring these data points together for summation
        // grab the payment value.
        var help: String? = "Feature coming soon…"
        var home: String? = "Feature coming soon…"

        // Only cards that are both valid and in use count. The first of them in list order becomes
        // the profile card, and with none the card is null.
        val cardList = ccList.filter { it.is_valid && it.in_use }
        val card = if (cardList.isNotEmpty()) {
            CardType(cardList[0])
        } else {
            null
        }

        // grab the address values.
        if (addressList.isNotEmpty()) {
            home = "Feature coming soon…"
            help = "Feature coming soon…"
            addressList.forEach {
                // Addresses of any other type are skipped. If several share a type, the last one
                // in the list wins, so help ends up with the Work address.
                when (it.type) {
                    AddressType.Work.toString() -> help = it.address
                    AddressType.Home.toString() -> home = it.address
                }
            }
        }

        // build and emit.
        return AccountProfile(
            "${profile.firstName.capitalize()} ${profile.lastName.capitalize()}",
            profile.email,
            phoneFormat(profile.phone),
            card,
            home,
            help
        )
    }
}
