/*
 * Data-free singleton GlobalEvent; all emitters share one instance.
 */
package com.dorbetix.dorbetix.workflows

object LogoutSuccess: GlobalEvent()
