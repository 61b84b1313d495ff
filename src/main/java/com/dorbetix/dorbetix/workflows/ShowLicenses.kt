/*
 * Singleton GlobalEvent carrying no data; all senders share it.
 */
package com.dorbetix.dorbetix.workflows

object ShowLicenses: GlobalEvent()
