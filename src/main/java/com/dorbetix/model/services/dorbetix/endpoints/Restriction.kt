/*
 * Lists region restriction kinds, each tied to the lowercase text in value, some of which contain
 * spaces.
 */
package com.dorbetix.model.services.dorbetix.endpoints

enum class Restriction(val value: String) {
    Unrestricted("unrestricted"),
    Unserviced("unserviced"),
    PickupOnly("pick up only"),
    DropOffOnly("drop off only"),
    Exempt("exempt"),
    WithinRegionOnly("within region only"),
    WithinRegionOnlyStrict("within region only strict"),
    PartlyWithinRegionOnly("partly within region only")
}
