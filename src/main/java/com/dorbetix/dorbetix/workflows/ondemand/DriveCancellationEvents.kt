/*
 * Declares no members, so implementing it only adds the type.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface DriveCancellationEvents
