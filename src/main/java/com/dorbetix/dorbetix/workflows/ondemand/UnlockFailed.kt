/*
 * Declares UnlockFailed as an empty singleton object with no members.
 */
package com.dorbetix.dorbetix.workflows.ondemand

object UnlockFailed
