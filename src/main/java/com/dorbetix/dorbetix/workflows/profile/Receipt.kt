/*
 * An object used as the event that opens a trip receipt.
 */
package com.dorbetix.dorbetix.workflows.profile

internal object Receipt
