/*
 * Payload-free singleton DeepLink, usable wherever a GlobalEvent is accepted.
 */
package com.dorbetix.dorbetix.workflows

object DriveScreenNearestCarSelectedDeepLink: DeepLink()
