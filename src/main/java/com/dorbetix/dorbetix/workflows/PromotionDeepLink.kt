/*
 * DeepLink with a nullable promo ID; it is a plain class, so equality is by identity.
 */
package com.dorbetix.dorbetix.workflows

class PromotionDeepLink(val promoID: String?): DeepLink()
