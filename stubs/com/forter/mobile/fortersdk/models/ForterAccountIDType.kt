// Stand-in for the Forter fraud-prevention SDK's account id types, which no registry serves: only
// the constant that the project uses.
package com.forter.mobile.fortersdk.models

enum class ForterAccountIDType {
    MERCHANT_ACCOUNT_ID
}
