/*
 * Data-free singleton DeepLink, and through DeepLink also a GlobalEvent.
 */
package com.dorbetix.dorbetix.workflows

object AccountManagementDeepLink: DeepLink()
