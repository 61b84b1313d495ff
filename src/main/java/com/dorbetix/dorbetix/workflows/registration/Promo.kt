package com.dorbetix.dorbetix.workflows.registration

/**
 * Private with no members, so it is visible only inside this file.
 */
private object Promo
