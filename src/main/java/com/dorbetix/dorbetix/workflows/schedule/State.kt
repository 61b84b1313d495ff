/*
 * Enumerates seven workflow states, from START through FINISH.
 */
package com.dorbetix.dorbetix.workflows.schedule

enum class State{
    START, SCHEDULE, EDIT_ROUTE, EDIT_TIME, EDIT_ADDRESS, SUMMARY, FINISH
}
