/*
 * Turns a WorkflowKey, optionally paired with an argument, into a coordinator that wraps a newly
 * built workflow sharing the given ModelProvider. The key-only overload wraps the key in a
 * KeyAndArg with a null arg and delegates, so both overloads end in the same when. Each call
 * builds new objects, and nothing is cached between calls. The file annotation fixes the Java
 * facade class name to WorkflowKeyKt, which Java callers use to reach these functions.
 */
@file:JvmName("WorkflowKeyKt")

package com.dorbetix.dorbetix.workflows

import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.ui.login.LoginCoordinator
import com.dorbetix.dorbetix.ui.main.MainCoordinator
import com.dorbetix.dorbetix.ui.navigation.NavigationCoordinator
import com.dorbetix.dorbetix.ui.ondemand.DriveReservationCoordinator
import com.dorbetix.dorbetix.ui.profile.ProfileManagementCoordinator
import com.dorbetix.dorbetix.ui.registration.RegistrationCoordinator
import com.dorbetix.dorbetix.ui.registration.driver.DriverRegistrationCoordinator
import com.dorbetix.dorbetix.ui.ride.RideCoordinator
import com.dorbetix.dorbetix.ui.schedule.ScheduleRideCoordinator
import com.dorbetix.dorbetix.workflows.login.LoginWorkflow
import com.dorbetix.dorbetix.workflows.main.MainWorkflow
import com.dorbetix.dorbetix.workflows.navigation.NavMenuItem
import com.dorbetix.dorbetix.workflows.navigation.NavigationWorkflow
import com.dorbetix.dorbetix.workflows.ondemand.DriveReservationWorkflow
import com.dorbetix.dorbetix.workflows.profile.ProfileManagementWorkflow
import com.dorbetix.dorbetix.workflows.registration.RegistrationWorkflow
import com.dorbetix.dorbetix.workflows.registration.driver.DriverRegistrationWorkflow
import com.dorbetix.dorbetix.workflows.reserve.drive.ReserveDriveWorkflow
import com.dorbetix.dorbetix.workflows.reserve.drive.ScheduledDriveCoordinator
import com.dorbetix.dorbetix.workflows.reserve.schedule.ScheduleDriveWorkflow
import com.dorbetix.dorbetix.workflows.reserve.schedule.ScheduleRentalCoordinator
import com.dorbetix.dorbetix.workflows.ride.InitialState
import com.dorbetix.dorbetix.workflows.ride.RideWorkflow
import com.dorbetix.dorbetix.workflows.schedule.ScheduleDetails
import com.dorbetix.dorbetix.workflows.schedule.ScheduleRideWorkflow

// workflows that can be attached to from anywhere
enum class WorkflowKey {
    /**
     * Adding an entry forces a new branch in makeCoordinator, because its when is used as an
     * expression and must be exhaustive.
     */
    MAIN,
    REGISTRATION,
    LOGIN,
    NAVIGATION,
    DRIVE_RESERVATION,
    RIDE,
    DRIVER_REGISTRATION,
    PROFILE_MANAGEMENT,
    SCHEDULE_RIDE,
    SCHEDULED_DRIVE,
    SCHEDULE_RENTAL
}

/**
 * creates a new coordinator from a [WorkflowKey] and a [ModelProvider]
 */
fun makeCoordinator(key: WorkflowKey, provider: ModelProvider): BaseCoordinator = makeCoordinator(KeyAndArg(key), provider)

/**
 * Each branch casts arg with as T?. A null arg passes through as null, and an arg of the wrong
 * type throws ClassCastException at this call. For example, KeyAndArg(WorkflowKey.REGISTRATION,
 * true) builds RegistrationWorkflow(provider, true), and KeyAndArg(WorkflowKey.LOGIN) gives
 * LoginWorkflow a null InitialState.
 */
fun makeCoordinator(keyAndArg: KeyAndArg, provider: ModelProvider): BaseCoordinator = when(keyAndArg.key) {
    WorkflowKey.LOGIN -> LoginCoordinator(LoginWorkflow(provider, keyAndArg.arg as LoginWorkflow.InitialState?))
    // MAIN, NAVIGATION and DRIVER_REGISTRATION ignore arg entirely, so any value passed with these
    // keys is dropped.
    WorkflowKey.MAIN -> MainCoordinator(MainWorkflow(provider))
    WorkflowKey.NAVIGATION -> NavigationCoordinator(NavigationWorkflow(provider))
    WorkflowKey.PROFILE_MANAGEMENT -> ProfileManagementCoordinator(ProfileManagementWorkflow(provider, keyAndArg.arg as NavMenuItem?))
    WorkflowKey.REGISTRATION -> RegistrationCoordinator(RegistrationWorkflow(provider,keyAndArg.arg as Boolean?))
    WorkflowKey.DRIVER_REGISTRATION -> DriverRegistrationCoordinator(DriverRegistrationWorkflow(provider))
    WorkflowKey.DRIVE_RESERVATION -> DriveReservationCoordinator(DriveReservationWorkflow(provider, keyAndArg.arg as DriveReservationWorkflow.Goal?))
    WorkflowKey.SCHEDULE_RIDE -> ScheduleRideCoordinator(ScheduleRideWorkflow(provider, keyAndArg.arg as ScheduleDetails?))
    WorkflowKey.RIDE -> RideCoordinator(RideWorkflow(provider, keyAndArg.arg as InitialState?))
    // Key and workflow names differ here: SCHEDULE_RENTAL builds a ScheduleDriveWorkflow, and
    // SCHEDULED_DRIVE below builds a ReserveDriveWorkflow.
    WorkflowKey.SCHEDULE_RENTAL -> ScheduleRentalCoordinator(ScheduleDriveWorkflow(provider, keyAndArg.arg as ScheduleDriveWorkflow.Goal?))
    WorkflowKey.SCHEDULED_DRIVE -> ScheduledDriveCoordinator(ReserveDriveWorkflow(provider, keyAndArg.arg as ReserveDriveWorkflow.Goal?))
}
