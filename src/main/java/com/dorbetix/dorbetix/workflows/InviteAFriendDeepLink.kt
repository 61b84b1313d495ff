/*
 * Singleton DeepLink without data, so also a GlobalEvent by inheritance.
 */
package com.dorbetix.dorbetix.workflows

object InviteAFriendDeepLink: DeepLink()
