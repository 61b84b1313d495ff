// Stand-in for the Forter fraud-prevention SDK's interface (com.forter.mobile.fortersdk.interfaces.IForterSDK),
// which no registry serves: only the members that the project calls.
package com.forter.mobile.fortersdk.interfaces

import android.location.Location
import com.forter.mobile.fortersdk.models.ForterAccountIDType
import com.forter.mobile.fortersdk.models.NavigationType
import com.forter.mobile.fortersdk.models.TrackType

interface IForterSDK {
    fun onLocationChanged(location: Location)
    fun setAccountUID(type: ForterAccountIDType, uid: String)
    fun trackAction(type: TrackType)
    fun trackAction(type: TrackType, value: String)
    fun trackNavigation(type: NavigationType, screenName: String)
}
