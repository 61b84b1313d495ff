/*
 * Payload-free singleton GlobalEvent; every occurrence is the same object.
 */
package com.dorbetix.dorbetix.workflows

object LoginExit: GlobalEvent()
