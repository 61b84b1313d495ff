/*
 * Reuses InProgressView with the unlock in-progress and unlocked string resources.
 */
package com.dorbetix.dorbetix.ui.ondemand

import com.dorbetix.dorbetix.R

class UnlockView : InProgressView(R.string.unlock_text_unlocking, R.string.unlock_text_unlocked)
