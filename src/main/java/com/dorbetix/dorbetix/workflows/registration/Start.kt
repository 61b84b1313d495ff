/*
 * The event that moves the registration machine from START to account creation.
 */
package com.dorbetix.dorbetix.workflows.registration

object Start
