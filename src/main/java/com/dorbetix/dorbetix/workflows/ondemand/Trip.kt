/*
 * Declares an empty singleton object with no members or state.
 */
package com.dorbetix.dorbetix.workflows.ondemand

object Trip
