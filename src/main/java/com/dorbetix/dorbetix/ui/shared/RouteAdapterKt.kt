package com.dorbetix.dorbetix.ui.shared

/**
 * Negative so it can't match the item view type 0.
 */
const val FOOTER = -1
