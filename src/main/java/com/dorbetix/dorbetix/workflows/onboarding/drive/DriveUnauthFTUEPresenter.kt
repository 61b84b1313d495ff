/*
 * Supplies a four-page onboarding variant with sign-in and sign-up button styling, handing its
 * PageStyle and PageContent lists to FTUEPresenter along with the FTUEEvents handler. Every style
 * sets all five button resource fields, so no page falls back to the -1 button defaults. Both
 * lists have four entries, so a page index that is valid for one is valid for the other.
 */
package com.dorbetix.dorbetix.workflows.onboarding.drive

import com.dorbetix.dorbetix.R

class DriveUnauthFTUEPresenter(handler: FTUEEvents): FTUEPresenter(handler) {
    /**
     * The first page inverts the button scheme against its support-blue wallpaper: sign-up is
     * tinted white with blue text, and sign-in text is white. The other three pages share one
     * scheme on the default white wallpaper: a blue sign-in list drawable with blue text, and a
     * blue rounded sign-up button tinted support-blue with white text.
     */
    override val styles = listOf(
            PageStyle(dotCurrent = R.drawable.ic_sliderring_onboarding,
                    dotDefault = R.drawable.ic_slideractive_onboarding,
                    showSwipeHeader = true,
                    wallpaperColor = R.color.support_blue,
                    closeButtonRes = R.drawable.ic_button_onboarding_close,
                    signInBtnRes = R.drawable.custom_prelogin_sign_in,
                    signInBtnTextRes = R.color.primary_white,
                    signUpBtnRes = R.drawable.custom_prelogin_sign_in,
                    signUpBtnTintRes = R.color.primary_white,
                    signUpBtnTextRes = R.color.primary_blue
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_1,
                    signInBtnRes = R.drawable.blue_sign_in_list,
                    signInBtnTextRes = R.color.primary_blue,
                    signUpBtnRes = R.drawable.blue_rounded_rectangle,
                    signUpBtnTintRes = R.color.support_blue,
                    signUpBtnTextRes = R.color.primary_white
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_5,
                    signInBtnRes = R.drawable.blue_sign_in_list,
                    signInBtnTextRes = R.color.primary_blue,
                    signUpBtnRes = R.drawable.blue_rounded_rectangle,
                    signUpBtnTintRes = R.color.support_blue,
                    signUpBtnTextRes = R.color.primary_white
            ),
            PageStyle(dotCurrent = R.drawable.ic_sliderring_ride_onboarding,
                    dotDefault = R.drawable.ic_slideractive_ride_onboarding,
                    closeButtonRes = R.drawable.ic_button_close,
                    headerImageRes = R.drawable.drive_onboarding_6,
                    signInBtnRes = R.drawable.blue_sign_in_list,
                    signInBtnTextRes = R.color.primary_blue,
                    signUpBtnRes = R.drawable.blue_rounded_rectangle,
                    signUpBtnTintRes = R.color.support_blue,
                    signUpBtnTextRes = R.color.primary_white
            )
    )

    /**
     * Only the first page sets contentBig, together with decor and content. Pages two and three
     * each set one header/body pair, and page four also sets a second header after its first pair.
     */
    override val contents = listOf(
            PageContent(decor = R.drawable.ic_drive_onboarding,
                    contentBig = R.string.drive_unauth_onboarding_first_view_body_one,
                    content = R.string.drive_unauth_onboarding_first_view_header_one),
            PageContent(contentHeader1 = R.string.drive_unauth_onboarding_second_view_header_one,
                    content1 = R.string.drive_unauth_onboarding_second_view_body_one),
            PageContent(contentHeader1 = R.string.drive_unauth_onboarding_third_view_header_one,
                    content1 = R.string.drive_unauth_onboarding_third_view_body_one),
            PageContent(contentHeader1 = R.string.drive_unauth_onboarding_fourth_view_header_one,
                    content1 = R.string.drive_unauth_onboarding_fourth_view_body_one,
                    contentHeader2 = R.string.drive_unauth_onboarding_fourth_view_header_two)
    )
}
