/*
 * Memberless singleton object; there is exactly one shared instance.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

object Lock
