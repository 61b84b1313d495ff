/*
 * Data-free singleton GlobalEvent; all emitters reuse one instance.
 */
package com.dorbetix.dorbetix.workflows

object UpdateLicense: GlobalEvent()
