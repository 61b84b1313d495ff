/*
 * Locking screen that shows the locking and locked texts and hides the car address.
 */
package com.dorbetix.dorbetix.ui.ondemand

import com.dorbetix.dorbetix.R

class LockView : InProgressView(R.string.lock_text_locking, R.string.lock_text_locked, false)
