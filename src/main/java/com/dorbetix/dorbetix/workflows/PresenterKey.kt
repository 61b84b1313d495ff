/*
 * Pairs each screen key with a presenter class, the view class that presenter drives, and an
 * analytics screen name. Each constant passes these as three constructor values. The name defaults
 * to an empty string, so a constant written with two arguments has a blank name, which the class
 * doc says marks an untracked screen. Both classes are held as untyped KClass references, so the
 * compiler checks neither that a presenter matches its view nor that either has any particular
 * type; each pairing is only as correct as this table.
 */
package com.dorbetix.dorbetix.workflows

import com.dorbetix.dorbetix.ui.login.LoginView
import com.dorbetix.dorbetix.ui.login.PreLoginView
import com.dorbetix.dorbetix.ui.login.ResetPasswordView
import com.dorbetix.dorbetix.ui.main.drive.DriveView
import com.dorbetix.dorbetix.ui.main.drivealt.DriveAltView
import com.dorbetix.dorbetix.ui.main.filter.FilterView
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.onboarding.OnboardingView
import com.dorbetix.dorbetix.ui.main.onboarding.drive.DriveFTUEView
import com.dorbetix.dorbetix.ui.main.ride.RideScheduleView
import com.dorbetix.dorbetix.ui.main.ride.RideView
import com.dorbetix.dorbetix.ui.navigation.NavigationView
import com.dorbetix.dorbetix.ui.navigation.licenses.LicensePresenter
import com.dorbetix.dorbetix.ui.navigation.licenses.LicenseView
import com.dorbetix.dorbetix.ui.ondemand.CancellationReasonView
import com.dorbetix.dorbetix.ui.ondemand.CarParkedView
import com.dorbetix.dorbetix.ui.ondemand.EndDriveView
import com.dorbetix.dorbetix.ui.ondemand.EnterPinView
import com.dorbetix.dorbetix.ui.ondemand.LockView
import com.dorbetix.dorbetix.ui.ondemand.LookForDamageView
import com.dorbetix.dorbetix.ui.ondemand.ReportDamageView
import com.dorbetix.dorbetix.ui.ondemand.SendReportView
import com.dorbetix.dorbetix.ui.ondemand.StartCarView
import com.dorbetix.dorbetix.ui.ondemand.TripDurationView
import com.dorbetix.dorbetix.ui.ondemand.TripSummaryView
import com.dorbetix.dorbetix.ui.ondemand.TypeOfDamageView
import com.dorbetix.dorbetix.ui.ondemand.UnlockView
import com.dorbetix.dorbetix.ui.profile.AboutView
import com.dorbetix.dorbetix.ui.profile.FreeTripTermsView
import com.dorbetix.dorbetix.ui.profile.FreeTripView
import com.dorbetix.dorbetix.ui.profile.HelpView
import com.dorbetix.dorbetix.ui.profile.MyAccountView
import com.dorbetix.dorbetix.ui.profile.MyTripsView
import com.dorbetix.dorbetix.ui.profile.ReceiptView
import com.dorbetix.dorbetix.ui.profile.SettingsView
import com.dorbetix.dorbetix.ui.profile.WebView
import com.dorbetix.dorbetix.ui.registration.AccountCreationView
import com.dorbetix.dorbetix.ui.registration.CompletionView
import com.dorbetix.dorbetix.ui.registration.MembershipAgreementView
import com.dorbetix.dorbetix.ui.registration.PaymentIntroView
import com.dorbetix.dorbetix.ui.registration.PaymentVerificationView
import com.dorbetix.dorbetix.ui.registration.PinVerificationView
import com.dorbetix.dorbetix.ui.registration.PromoCodeView
import com.dorbetix.dorbetix.ui.registration.RideOnlySummaryView
import com.dorbetix.dorbetix.ui.registration.RideOnlyView
import com.dorbetix.dorbetix.ui.registration.SummaryView
import com.dorbetix.dorbetix.ui.registration.driver.LicenseLandingView
import com.dorbetix.dorbetix.ui.registration.driver.MailingAddressView
import com.dorbetix.dorbetix.ui.registration.driver.PinCreationView
import com.dorbetix.dorbetix.ui.reserve.ConditionReportPresenter
import com.dorbetix.dorbetix.ui.reserve.ConditionReportView
import com.dorbetix.dorbetix.ui.reserve.ScheduledRentalTripDurationView
import com.dorbetix.dorbetix.ui.ride.DriverDetailsView
import com.dorbetix.dorbetix.ui.ride.RadioView
import com.dorbetix.dorbetix.ui.ride.RateRideView
import com.dorbetix.dorbetix.ui.ride.RideCancellationView
import com.dorbetix.dorbetix.ui.ride.RideSummaryView
import com.dorbetix.dorbetix.ui.ride.TripView
import com.dorbetix.dorbetix.ui.ride.onboarding.RideOnboardingView
import com.dorbetix.dorbetix.ui.ride.onboarding.UnauthorizedRideOnboardingView
import com.dorbetix.dorbetix.ui.schedule.ScheduleTimeView
import com.dorbetix.dorbetix.ui.schedule.ScheduleView
import com.dorbetix.dorbetix.ui.schedule.ScheduledRentalView
import com.dorbetix.dorbetix.ui.schedule.ScheduledRideView
import com.dorbetix.dorbetix.ui.shared.RequestReviewView
import com.dorbetix.dorbetix.ui.shared.RouteView
import com.dorbetix.dorbetix.ui.shared.SavedAddressView
import com.dorbetix.dorbetix.ui.vehicle.RateVehicleView
import com.dorbetix.dorbetix.workflows.login.LoginPresenter
import com.dorbetix.dorbetix.workflows.login.PreLoginPresenter
import com.dorbetix.dorbetix.workflows.login.ResetPasswordPresenter
import com.dorbetix.dorbetix.workflows.main.DriveAltPresenter
import com.dorbetix.dorbetix.workflows.main.DrivePresenter
import com.dorbetix.dorbetix.workflows.main.FilterPresenter
import com.dorbetix.dorbetix.workflows.main.RidePresenter
import com.dorbetix.dorbetix.workflows.main.RideSchedulePresenter
import com.dorbetix.dorbetix.workflows.main.newmap.MapPresenter
import com.dorbetix.dorbetix.workflows.navigation.NavigationPresenter
import com.dorbetix.dorbetix.workflows.onboarding.OnboardingPresenter
import com.dorbetix.dorbetix.workflows.onboarding.drive.DriveFTUEPresenter
import com.dorbetix.dorbetix.workflows.onboarding.drive.DriveUnauthFTUEPresenter
import com.dorbetix.dorbetix.workflows.ondemand.CancellationReasonPresenter
import com.dorbetix.dorbetix.workflows.ondemand.CarParkedPresenter
import com.dorbetix.dorbetix.workflows.ondemand.CheckResultsPresenter
import com.dorbetix.dorbetix.workflows.ondemand.CheckResultsView
import com.dorbetix.dorbetix.workflows.ondemand.EndDrivePresenter
import com.dorbetix.dorbetix.workflows.ondemand.EnterPinPresenter
import com.dorbetix.dorbetix.workflows.ondemand.LockPresenter
import com.dorbetix.dorbetix.workflows.ondemand.LookForDamagePresenter
import com.dorbetix.dorbetix.workflows.ondemand.RateVehiclePresenter
import com.dorbetix.dorbetix.workflows.ondemand.ReportDamagePresenter
import com.dorbetix.dorbetix.workflows.ondemand.SendReportPresenter
import com.dorbetix.dorbetix.workflows.ondemand.StartCarPresenter
import com.dorbetix.dorbetix.workflows.ondemand.TripDurationPresenter
import com.dorbetix.dorbetix.workflows.ondemand.TripSummaryPresenter
import com.dorbetix.dorbetix.workflows.ondemand.TypeOfDamagePresenter
import com.dorbetix.dorbetix.workflows.ondemand.UnlockPresenter
import com.dorbetix.dorbetix.workflows.profile.AboutPresenter
import com.dorbetix.dorbetix.workflows.profile.FreeTripPresenter
import com.dorbetix.dorbetix.workflows.profile.FreeTripTermsPresenter
import com.dorbetix.dorbetix.workflows.profile.HelpPresenter
import com.dorbetix.dorbetix.workflows.profile.MyAccountPresenter
import com.dorbetix.dorbetix.workflows.profile.MyTripsPresenter
import com.dorbetix.dorbetix.workflows.profile.ReceiptPresenter
import com.dorbetix.dorbetix.workflows.profile.SettingsPresenter
import com.dorbetix.dorbetix.workflows.profile.WebPresenter
import com.dorbetix.dorbetix.workflows.registration.AccountCreationPresenter
import com.dorbetix.dorbetix.workflows.registration.CompletionPresenter
import com.dorbetix.dorbetix.workflows.registration.MembershipAgreementPresenter
import com.dorbetix.dorbetix.workflows.registration.PaymentIntroPresenter
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationPresenter
import com.dorbetix.dorbetix.workflows.registration.PinVerificationPresenter
import com.dorbetix.dorbetix.workflows.registration.PromoCodePresenter
import com.dorbetix.dorbetix.workflows.registration.RideOnlyPresenter
import com.dorbetix.dorbetix.workflows.registration.RideOnlySummaryPresenter
import com.dorbetix.dorbetix.workflows.registration.SummaryPresenter
import com.dorbetix.dorbetix.workflows.registration.driver.LicenseLandingPresenter
import com.dorbetix.dorbetix.workflows.registration.driver.MailingAddressPresenter
import com.dorbetix.dorbetix.workflows.registration.driver.PinCreationPresenter
import com.dorbetix.dorbetix.workflows.ride.DriverDetailsPresenter
import com.dorbetix.dorbetix.workflows.ride.RadioPresenter
import com.dorbetix.dorbetix.workflows.ride.RateRidePresenter
import com.dorbetix.dorbetix.workflows.ride.RideCancellationReasonPresenter
import com.dorbetix.dorbetix.workflows.ride.RideSummaryPresenter
import com.dorbetix.dorbetix.workflows.ride.TripPresenter
import com.dorbetix.dorbetix.workflows.ride.onboarding.RideOnboardingPresenter
import com.dorbetix.dorbetix.workflows.ride.onboarding.UnauthorizedRideOnboardingPresenter
import com.dorbetix.dorbetix.workflows.schedule.SchedulePresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduleTimePresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRentalPresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRentalTripDurationPresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRidePresenter
import com.dorbetix.dorbetix.workflows.shared.RequestReviewPresenter
import com.dorbetix.dorbetix.workflows.shared.RoutePresenter
import com.dorbetix.dorbetix.workflows.shared.SavedAddressPresenter

import kotlin.reflect.KClass

/**
 * A list of the available presenters. Each enum contains the presenter, the screen class associated with
 * the presenter, and a String for the analytics name associated with the screen (if the screen is not tracked
 * this is blank).
 */

enum class PresenterKey(val presenterClass: KClass<*>, val viewClass: KClass<*>, val analyticsName: String = "") {

    /**
     * MAP is declared first, so its ordinal is 0. Declaration order fixes ordinal() and the order
     * of values() and entries, so inserting, removing or moving a constant shifts the ordinal of
     * every constant after it.
     */
    MAP(MapPresenter::class, MapView::class, "01-a-home"),
    RIDE(RidePresenter::class, RideView::class, "03-a-ride"),
    RIDE_SCHEDULE(RideSchedulePresenter::class, RideScheduleView::class, "03-b-ride-schedule"),
    /**
     * DRIVE's analytics name "02-a-drive" is also used by CAR_PARKED further down. Those two
     * screens therefore report under one name even though their presenters and views differ.
     */
    DRIVE(DrivePresenter::class, DriveView::class, "02-a-drive"),
    /**
     * DRIVE_ALT has its own presenter, view and analytics name. Nothing here ties it to DRIVE
     * except the two names sharing the same leading "02-".
     */
    DRIVE_ALT(DriveAltPresenter::class, DriveAltView::class, "02-c-car-list"),

    /**
     * Only ON_BOARDING and RIDE_ON_BOARDING in this group pass a name. The three keys after them
     * pass two arguments, so each gets the empty default.
     */
    ON_BOARDING(OnboardingPresenter::class, OnboardingView::class, "00-01-a-onboarding-ftue"),
    RIDE_ON_BOARDING(RideOnboardingPresenter::class, RideOnboardingView::class, "01-02-welcome-to-ride"),
    /**
     * The unauthorized ride onboarding has its own presenter and view classes. The drive pair
     * below it shares a single view instead.
     */
    RIDE_ON_BOARDING_UNAUTH(UnauthorizedRideOnboardingPresenter::class, UnauthorizedRideOnboardingView::class),
    /**
     * DRIVE_FTUE and DRIVE_UNAUTH_FTUE both name DriveFTUEView, and only the presenter class tells
     * them apart. A change to that view therefore reaches both flows.
     */
    DRIVE_FTUE(DriveFTUEPresenter::class, DriveFTUEView::class),
    DRIVE_UNAUTH_FTUE(DriveUnauthFTUEPresenter::class, DriveFTUEView::class),

    FILTER(FilterPresenter::class, FilterView::class, "01-c2-filters"),

    /**
     * The order of the registration keys from here to PROMO_ENTRY follows declaration order only.
     * This file defines no navigation sequence between them.
     */
    PRE_LOGIN(PreLoginPresenter::class, PreLoginView::class, "00-b-join-or-sign-in"),
    ACCOUNT_CREATE(AccountCreationPresenter::class, AccountCreationView::class, "00-c-four-steps"),
    PIN_VERIFY(PinVerificationPresenter::class, PinVerificationView::class, "00-h-enter-verification-code"),
    PAYMENT_INTRO(PaymentIntroPresenter::class, PaymentIntroView::class, "00-i-payment-details"),
    PAYMENT_VERIFY(PaymentVerificationPresenter::class, PaymentVerificationView::class, "00-j-credit-card"),
    /**
     * PROMO_ENTRY and PROMOS below have the same presenter class, view class and analytics name.
     * Only the constant itself distinguishes them, so any mapping from a presenter class or a name
     * back to a key cannot tell the two apart.
     */
    PROMO_ENTRY(PromoCodePresenter::class, PromoCodeView::class, "10-c-promos"),

    LOGIN(LoginPresenter::class, LoginView::class, "00-b2-sign-in"),
    /**
     * RESET_PASSWORD passes two arguments, so it has an empty name, unlike LOGIN just above it.
     */
    RESET_PASSWORD(ResetPasswordPresenter::class, ResetPasswordView::class),

    RIDE_ONLY(RideOnlyPresenter::class, RideOnlyView::class, "00-l-ride-only"),

    /**
     * This entry spans several lines only for length. The comma after its closing parenthesis
     * separates it from the next constant, as it does for the one-line entries.
     */
    MEMBERSHIP_AGREEMENT(
        MembershipAgreementPresenter::class,
        MembershipAgreementView::class,
        "00-u-membership-agreement"
    ),
    /**
     * The Drive and Ride summary keys differ in presenter, view and the suffix of their names. The
     * mixed case in "summary-Drive" and "summary-Ride" is stored exactly as written.
     */
    REGISTRATION_SUMMARY(SummaryPresenter::class, SummaryView::class, "00-v-summary-Drive"),
    RIDE_ONLY_REGISTRATION_SUMMARY(RideOnlySummaryPresenter::class, RideOnlySummaryView::class, "00-v-summary-Ride"),

    REGISTRATION_CONFIRM(CompletionPresenter::class, CompletionView::class, "00-w-success"),

    /**
     * NAVIGATION passes no name and so falls back to the empty default.
     */
    NAVIGATION(NavigationPresenter::class, NavigationView::class),

    /**
     * PROMOS is identical in all three properties to PROMO_ENTRY. Enum constants are distinct
     * singletons, so equality checks on the key itself still separate them.
     */
    PROMOS(PromoCodePresenter::class, PromoCodeView::class, "10-c-promos"),
    FREE_TRIP(FreeTripPresenter::class, FreeTripView::class, "10-d-invite-a-friend"),
    FREE_TRIP_TERMS(FreeTripTermsPresenter::class, FreeTripTermsView::class, "10-d1-invite-terms"),
    MY_TRIP(MyTripsPresenter::class, MyTripsView::class, "10-e-my-trips"),
    /**
     * WEB, HELP, RECEIPT and LICENSE here, like ABOUT below, take the empty default name.
     */
    WEB(WebPresenter::class, WebView::class),
    HELP(HelpPresenter::class, HelpView::class),
    MY_ACCOUNT(MyAccountPresenter::class, MyAccountView::class, "10-j-my-account"),
    RECEIPT(ReceiptPresenter::class, ReceiptView::class),
    /**
     * LICENSE is a separate key from LICENSE_LANDING in the driver registration group. Its
     * presenter is imported from the ui navigation licenses package rather than the workflows
     * packages used by most other presenters.
     */
    LICENSE(LicensePresenter::class, LicenseView::class),

    /**
     * SETTINGS is tracked, but its name lacks the letter segment after the leading number that
     * most other names here carry.
     */
    SETTINGS(SettingsPresenter::class, SettingsView::class, "24-menu-myAccount-settings"),
    ABOUT(AboutPresenter::class, AboutView::class),

    /**
     * CAR_PARKED reuses "02-a-drive" from DRIVE. Analytics would record this screen under the same
     * name as the main drive screen.
     */
    CAR_PARKED(CarParkedPresenter::class, CarParkedView::class, "02-a-drive"),
    REPORT_DAMAGE(ReportDamagePresenter::class, ReportDamageView::class, "02-g2-report-damage"),
    LOOK_FOR_DAMAGE(LookForDamagePresenter::class, LookForDamageView::class, "02-g-condition"),
    /**
     * TYPE_OF_DAMAGE and SEND_REPORT sit between tracked damage screens but pass only two
     * arguments. Their names are therefore empty.
     */
    TYPE_OF_DAMAGE(TypeOfDamagePresenter::class, TypeOfDamageView::class),
    SEND_REPORT(SendReportPresenter::class, SendReportView::class),
    UNLOCK(UnlockPresenter::class, UnlockView::class, "02-h-unlock"),
    /**
     * LOCK has an empty name, while UNLOCK just above it is tracked.
     */
    LOCK(LockPresenter::class, LockView::class),
    END_DRIVE(EndDrivePresenter::class, EndDriveView::class, "02-q-ending-trip"),
    TRIP_SUMMARY(TripSummaryPresenter::class, TripSummaryView::class, "02-t-drive-summary"),
    ENTER_PIN(EnterPinPresenter::class, EnterPinView::class, "02-j-enter-PIN-Fastlane"),
    START_CAR(StartCarPresenter::class, StartCarView::class, "02-n-drive-start"),
    TRIP_DURATION(TripDurationPresenter::class, TripDurationView::class, "02-o-drive-trip-counter"),
    /**
     * CHECK_RESULTS is the only key whose view class is imported from a workflows package,
     * alongside its presenter, rather than from a ui package.
     */
    CHECK_RESULTS(
        CheckResultsPresenter::class,
        CheckResultsView::class,
        "02-q-ending-or-park-trip-errors"
    ),
    /**
     * CANCEL_REASON and RIDE_CANCEL_REASON further down are separate keys with different presenter
     * and view classes. Both are untracked.
     */
    CANCEL_REASON(CancellationReasonPresenter::class, CancellationReasonView::class),

    TRIP(TripPresenter::class, TripView::class, "03-c-driver-selected-and-prefs"),
    RATE_DRIVER(RateRidePresenter::class, RateRideView::class, "03-i-rate-driver"),
    /**
     * RATE_VEHICLE is declared among the ride keys, but its name begins with "02-" like the drive
     * screens, not "03-" like its neighbours. It also pairs a presenter from the ondemand
     * workflows package with a view from the ui vehicle package.
     */
    RATE_VEHICLE(RateVehiclePresenter::class, RateVehicleView::class, "02-s-rate-drive"),
    RIDE_SUMMARY(RideSummaryPresenter::class, RideSummaryView::class, "03-j-ride-summary"),
    RADIO(RadioPresenter::class, RadioView::class, "03-c4-choose-radio"),
    /**
     * RIDE_CANCEL_REASON pairs RideCancellationReasonPresenter with RideCancellationView, so the
     * two class names do not match one-to-one as they do for most keys.
     */
    RIDE_CANCEL_REASON(RideCancellationReasonPresenter::class, RideCancellationView::class),
    DRIVER_DETAILS(DriverDetailsPresenter::class, DriverDetailsView::class),

    /**
     * The driver registration keys are declared apart from the earlier registration group.
     * Declaration position changes only their ordinals, not how they are constructed.
     */
    LICENSE_LANDING(LicenseLandingPresenter::class, LicenseLandingView::class, "00-m-drivers-license"),
    PIN_CREATION(PinCreationPresenter::class, PinCreationView::class, "00-s-create-PIN"),
    MAILING_ADDRESS(MailingAddressPresenter::class, MailingAddressView::class, "00-v4-edit-mailing-address"),

    /**
     * SCHEDULE, EDIT_TIME and SCHEDULED_RIDE_SUMMARY are all tracked. The EDIT_TIME key name does
     * not match its ScheduleTime presenter and view names.
     */
    SCHEDULE(SchedulePresenter::class, ScheduleView::class, "04-a-schedule-ride"),
    EDIT_TIME(ScheduleTimePresenter::class, ScheduleTimeView::class, "04-b-pickup-time"),
    SCHEDULED_RIDE_SUMMARY(ScheduledRidePresenter::class, ScheduledRideView::class, "04-e-ride-confirmation"),

    /**
     * SCHEDULED_RENTAL_TRIP_DURATION and the two rental keys after it pass no name, so all three
     * are untracked.
     */
    SCHEDULED_RENTAL_TRIP_DURATION(
        ScheduledRentalTripDurationPresenter::class,
        ScheduledRentalTripDurationView::class
    ),
    SCHEDULED_RENTAL_SUMMARY(ScheduledRentalPresenter::class, ScheduledRentalView::class),
    /**
     * SCHEDULED_RENTAL_CONDITION_REPORT takes its presenter from the ui reserve package, next to
     * its view, rather than from a workflows package.
     */
    SCHEDULED_RENTAL_CONDITION_REPORT(ConditionReportPresenter::class, ConditionReportView::class),

    /**
     * EDIT_ROUTE and EDIT_ADDRESS use the shared presenter and view packages. Their names keep
     * their camel-case segments exactly as written.
     */
    EDIT_ROUTE(RoutePresenter::class, RouteView::class, "01-b-enterDestination"),
    EDIT_ADDRESS(SavedAddressPresenter::class, SavedAddressView::class, "21-menu-myAccount-editAddress"),

    /**
     * REQUEST_REVIEW is the last constant and has no trailing semicolon. If properties or
     * functions are ever added to the enum body, a semicolon must follow this entry.
     */
    REQUEST_REVIEW(RequestReviewPresenter::class, RequestReviewView::class)
}
