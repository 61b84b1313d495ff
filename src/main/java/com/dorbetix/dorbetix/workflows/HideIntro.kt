/*
 * Singleton GlobalEvent with no payload; one object shared by all senders.
 */
package com.dorbetix.dorbetix.workflows

object HideIntro: GlobalEvent()
