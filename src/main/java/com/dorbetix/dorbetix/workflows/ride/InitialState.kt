/*
 * Lists the states a ride flow can start in. Only TripFinished carries data. Because the class is
 * sealed, a `when` over it can be exhaustive.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.business.Trip

sealed class InitialState {

    object Start : InitialState()

    object Destination : InitialState()

    object DestinationLocationOutsideDropoffArea : InitialState()

    object PickupLocationOutsidePickupArea : InitialState()

    class TripFinished(val trip: Trip.Finished) : InitialState()
}
