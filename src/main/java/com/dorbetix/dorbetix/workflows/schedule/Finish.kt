/*
 * Declares an empty singleton object, visible only inside this module.
 */
package com.dorbetix.dorbetix.workflows.schedule

internal object Finish
