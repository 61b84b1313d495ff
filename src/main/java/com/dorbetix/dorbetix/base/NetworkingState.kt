/*
 * A closed set of request states; only Error carries a message, which defaults to "Network Error".
 */
package com.dorbetix.dorbetix.base

sealed class NetworkingState {
    class Error(val message: String? = "Network Error") : NetworkingState()

    object Loading : NetworkingState()

    object Success : NetworkingState()
}
