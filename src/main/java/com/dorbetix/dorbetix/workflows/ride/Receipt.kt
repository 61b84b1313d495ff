/*
 * Event object that moves RideWorkflow from SUMMARY to RECEIPT.
 */
package com.dorbetix.dorbetix.workflows.ride

internal object Receipt
