/*
 * Holds a usable balance amount with a nullable, replaceable list of promotions.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PromoBalance(val usable_balance_amount:Double,var credits:List<Promotion>?)
