/*
 * Callbacks the navigation presenter raises for login, logout and menu choices.
 */
package com.dorbetix.dorbetix.workflows.navigation

interface NavigationEvents {
    fun onLoginOptionClicked()
    fun onLogoutOptionClicked()
    fun onMenuItemSelected(item: NavMenuItem)
}
