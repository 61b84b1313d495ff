/*
 * One display row for a promo credit, built either from a Promotion in the balance list or from
 * the PromoCodeInfo returned when a code is added. Both constructors fill the same fields in the
 * same way, and the label and expiryDate both come from the single usage_expiry_datetime string.
 */
package com.dorbetix.dorbetix.workflows.registration

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.services.dorbetix.endpoints.PromoCodeInfo
import com.dorbetix.model.services.dorbetix.endpoints.Promotion
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.getFormattedDate
import java.util.Date

data class PromoData(
    val promoId: String,
    val expiryLabel: String,
    val value: String,
    val expiryDate: Date
) {
    constructor(promotion: Promotion, androidModel: AndroidModel) : this(
        promoId = promotion.coupon_code ?: "",
        expiryLabel = getFormattedDate(promotion.usage_expiry_datetime),
        value = androidModel.getString(
            R.string.currency_with_cost,
            promotion.credit_total_amount.toInt()
        ),
        expiryDate = promotion.usage_expiry_datetime.parseUtcDate()
    )

    constructor(promotion: PromoCodeInfo, androidModel: AndroidModel) : this(
        promoId = promotion.code,
        expiryLabel = getFormattedDate(promotion.usage_expiry_datetime),
        value = androidModel.getString(
            R.string.currency_with_cost,
            promotion.coupon_amount.toInt()
        ),
        expiryDate = promotion.usage_expiry_datetime.parseUtcDate()
    )
}
