/*
 * Declares Finish as an internal singleton object with no members.
 */
package com.dorbetix.dorbetix.workflows.profile

internal object Finish
