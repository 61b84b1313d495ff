/*
 * Declares an empty internal singleton object that has no members.
 */
package com.dorbetix.dorbetix.workflows.registration

internal object PaymentIntro
