// Stand-in for the Forter fraud-prevention SDK's entry point (com.forter.mobile.fortersdk.ForterSDK),
// which no registry serves: its shared instance records and sends nothing.
package com.forter.mobile.fortersdk

import android.location.Location
import com.forter.mobile.fortersdk.interfaces.IForterSDK
import com.forter.mobile.fortersdk.models.ForterAccountIDType
import com.forter.mobile.fortersdk.models.NavigationType
import com.forter.mobile.fortersdk.models.TrackType

class ForterSDK private constructor() : IForterSDK {

    override fun onLocationChanged(location: Location) {
    }

    override fun setAccountUID(type: ForterAccountIDType, uid: String) {
    }

    override fun trackAction(type: TrackType) {
    }

    override fun trackAction(type: TrackType, value: String) {
    }

    override fun trackNavigation(type: NavigationType, screenName: String) {
    }

    companion object {
        private val instance = ForterSDK()

        @JvmStatic
        fun getInstance(): IForterSDK = instance
    }
}
