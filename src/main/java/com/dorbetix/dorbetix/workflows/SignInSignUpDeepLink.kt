/*
 * Singleton DeepLink without payload; also a GlobalEvent through DeepLink.
 */
package com.dorbetix.dorbetix.workflows

object SignInSignUpDeepLink: DeepLink()
