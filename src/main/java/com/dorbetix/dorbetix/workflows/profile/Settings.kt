/*
 * Declares an empty internal singleton with no members or behaviour.
 */
package com.dorbetix.dorbetix.workflows.profile

internal object Settings
