/*
 * Defines the look and text of a five-page onboarding flow by giving FTUEPresenter concrete
 * PageStyle and PageContent lists, and passes the FTUEEvents handler straight through to it. Every
 * entry holds only Android resource IDs. Any field left out keeps its default: -1, which marks an
 * unused slot, or a white wallpaper for styles. Both lists have five entries, so a page index that
 * is valid for one is valid for the other.
 */
package com.dorbetix.dorbetix.workflows.onboarding.drive

import com.dorbetix.dorbetix.R

/**
 * Overrides only the two list properties, so all other behaviour comes from FTUEPresenter and
 * BasePresenter.
 */
class DriveFTUEPresenter(handler: FTUEEvents): FTUEPresenter(handler) {
    /**
     * Only the first style turns on the swipe header, has a support-blue wallpaper and uses the
     * onboarding close icon. The other four keep the default white wallpaper, switch to the ride
     * dot drawables and the plain close button, and add header images 1 to 4.
     */
    override val styles = listOf(
            PageStyle(dotCurrent = R.drawable.ic_sliderring_onboarding,
                    dotDefault = R.drawable.ic_slideractive_onboarding,
                    showSwipeHeader = true,
                    wallpaperColor = R.color.support_blue,
                    closeButtonRes = R.drawable.ic_button_onboarding_close
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_1
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_2
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_3
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_4
            )
    )

    /**
     * The first page uses decor plus a single content body. Later pages fill header/body pairs:
     * pages two and three use two pairs, page four uses one, and page five uses all three, leaving
     * the unused slots at -1.
     */
    override val contents = listOf(
            PageContent(decor = R.drawable.ic_drive_onboarding,
                    content = R.string.drive_auth_onboarding_first_view_body),
            PageContent(contentHeader1 = R.string.drive_auth_onboarding_second_view_header_one,
                    content1 = R.string.drive_auth_onboarding_second_view_body_one,
                    contentHeader2 = R.string.drive_auth_onboarding_second_view_header_two,
                    content2 = R.string.drive_auth_onboarding_second_view_body_two),
            PageContent(contentHeader1 = R.string.drive_auth_onboarding_third_view_header_one,
                    content1 = R.string.drive_auth_onboarding_third_view_body_one,
                    contentHeader2 = R.string.drive_auth_onboarding_third_view_header_two,
                    content2 = R.string.drive_auth_onboarding_third_view_body_two),
            PageContent(contentHeader1 = R.string.drive_auth_onboarding_fourth_view_header_one,
                    content1 = R.string.drive_auth_onboarding_fourth_view_body_one),
            PageContent(contentHeader1 = R.string.drive_auth_onboarding_fifth_view_header_one,
                    content1 = R.string.drive_auth_onboarding_fifth_view_body_one,
                    contentHeader2 = R.string.drive_auth_onboarding_fifth_view_header_two,
                    content2 = R.string.drive_auth_onboarding_fifth_view_body_two,
                    contentHeader3 = R.string.drive_auth_onboarding_fifth_view_header_three,
                    content3 = R.string.drive_auth_onboarding_fifth_view_body_three)
    )
}
