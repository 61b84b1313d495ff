/*
 * Lists the driver registration workflow's steps, from license landing to finish.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

enum class State {
    LICENSE_LANDING,
    CREATE_PIN,
    AGREEMENT,
    SUMMARY,
    ADDRESS,
    COMPLETE,
    FINISH
}
