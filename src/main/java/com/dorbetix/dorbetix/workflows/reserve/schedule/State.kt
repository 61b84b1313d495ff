/*
 * States of the scheduling workflow, advanced in order: START, WEBVIEW_OPEN, END.
 */
package com.dorbetix.dorbetix.workflows.reserve.schedule

enum class State {
    START,
    WEBVIEW_OPEN,
    END
}
