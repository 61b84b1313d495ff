// Stand-in for the Jumio Netverify SDK (com.jumio): see com/jumio/nv/NetverifySDK.kt.
package com.jumio.nv.data.document

enum class NVDocumentType {
    PASSPORT,
    DRIVER_LICENSE,
    IDENTITY_CARD
}
