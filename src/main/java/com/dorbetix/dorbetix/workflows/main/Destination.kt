/*
 * Declares an empty internal object, visible only inside this module.
 */
package com.dorbetix.dorbetix.workflows.main

internal object Destination
