/*
 * DeepLink carrying a non-null destination address; instances compare by identity, not content.
 */
package com.dorbetix.dorbetix.workflows

class RideScreenWhereToDeepLink(val destAddress: String): DeepLink()
