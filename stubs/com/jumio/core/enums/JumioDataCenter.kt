// Stand-in for the Jumio Netverify SDK (com.jumio), an ID scanner that no registry serves: see
// com/jumio/nv/NetverifySDK.kt. The data centre the SDK would send scans to.
package com.jumio.core.enums

enum class JumioDataCenter {
    US,
    EU
}
