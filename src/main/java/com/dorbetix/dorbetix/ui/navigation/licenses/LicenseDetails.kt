/*
 * Describes each third-party library shown on the licences screen as a name, a project link and a
 * licence notice, and lists them in display order. The two shared notices keep the many Apache and
 * MIT entries identical, while the last two entries spell out their notices inline. LicenseView's
 * adapter reads the list by index, so its order and size decide the rows that are shown.
 */
package com.dorbetix.dorbetix.ui.navigation.licenses

/**
 * Data class used to pass information to the dependency list
 */
internal data class LicenseDetails(val name: String, val link: String, val license: String)

/**
 * Notice text for every Apache-licensed entry; the whole string goes into a row's licence field.
 */
private const val APACHE_2 = "Licensed under the Apache License, Version 2.0: " +
        "http://www.apache.org/licenses/LICENSE-2.0"

/**
 * Plays the same role as APACHE_2 for the MIT-licensed entries.
 */
private const val MIT = "Licensed under the MIT License: https://opensource.org/licenses/MIT"

/**
 * The open-source libraries that the app ships, in the order the licences screen lists them.
 */
internal val licenses = listOf(
    LicenseDetails("Android Jetpack", "https://developer.android.com/jetpack/androidx", APACHE_2),
    LicenseDetails("Conductor", "https://github.com/bluelinelabs/Conductor", APACHE_2),
    LicenseDetails("RxJava", "https://github.com/ReactiveX/RxJava", APACHE_2),
    LicenseDetails("RxAndroid", "https://github.com/ReactiveX/RxAndroid", APACHE_2),
    LicenseDetails("Retrofit", "https://github.com/square/retrofit", APACHE_2),
    LicenseDetails("OkHttp", "https://github.com/square/okhttp", APACHE_2),
    LicenseDetails("Picasso", "https://github.com/square/picasso", APACHE_2),
    LicenseDetails("Gson", "https://github.com/google/gson", APACHE_2),
    LicenseDetails("Kotson", "https://github.com/SalomonBrys/Kotson", MIT),
    LicenseDetails("Android Maps Utils", "https://github.com/googlemaps/android-maps-utils", APACHE_2),
    LicenseDetails("PubNub Java SDK", "https://github.com/pubnub/java", MIT),
    LicenseDetails("Auth0.Android", "https://github.com/auth0/Auth0.Android", MIT),
    LicenseDetails("AndroidSlidingUpPanel", "https://github.com/umano/AndroidSlidingUpPanel", APACHE_2),
    LicenseDetails("CircleImageView", "https://github.com/hdodenhof/CircleImageView", APACHE_2),
    LicenseDetails("ExpandableLayout", "https://github.com/cachapa/ExpandableLayout", APACHE_2),
    LicenseDetails("ThreeTen backport", "https://www.threeten.org/threetenbp",
        "Licensed under the BSD 3-Clause License: https://opensource.org/licenses/BSD-3-Clause"),
    LicenseDetails("JTS Topology Suite", "https://github.com/locationtech/jts",
        "Licensed under the Eclipse Distribution License 1.0: https://www.eclipse.org/org/documents/edl-v10.php")
)
