/*
 * Names the three states a dialog can be in: success, error and loading.
 */
package com.dorbetix.dorbetix.ui.custom

enum class DialogStatus {
    Success,
    Error,
    Loading
}
