package com.dorbetix.dorbetix.workflows.main

/**
 * A memberless singleton with no data; only its identity matters.
 */
object ShowRideFtue
