// Stand-in for the Forter fraud-prevention SDK's navigation types, which no registry serves: only
// the constants that the project uses.
package com.forter.mobile.fortersdk.models

enum class NavigationType {
    ACCOUNT,
    PRODUCT
}
