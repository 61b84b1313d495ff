/*
 * Lists the menu entries a navigation selection can pass to its handler.
 */
package com.dorbetix.dorbetix.workflows.navigation

enum class NavMenuItem {
    PROMOS, MY_TRIPS, HELP, ABOUT, MY_ACCOUNT, FREE_TRIPS, LICENSES
}
