/*
 * Names the checks that CheckFailResults matches by exact constant name, so renaming one drops it
 * from parsed lists. accept is true only for SPECIAL_AREA_CHECK, FORBIDDEN_PARKING_ZONE_CHECK,
 * ALLOWED_ZONE_WITH_FEE_CHECK and BOOKING_END_CONFIRMATION_CHECK.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class CheckResult(val accept: Boolean = false) {
	FAKE_CHECK(),
	ENGINE_CHECK(),
	SPECIAL_AREA_CHECK(accept = true),
	SERVICE_DAG_CHECK(),
	FORBIDDEN_PARKING_ZONE_CHECK(accept = true),
	PARKING_ZONE_CHECK(),
	WINDOWS_CHECK(),
	CARD_IN_SLOT_CHECK(),
	PARKING_INFO_CHECK(),
	DOORS_CHECK(),
	ALLOWED_ZONE_WITH_FEE_CHECK(accept = true),
	BOOKING_END_CONFIRMATION_CHECK(accept = true),
	ROOF_CHECK(),
	DOORS_OPENED_BEFORE_CHECK(),
	SIGNAL_STRENGTH_CHECK(),
	PROHIBITED_PARKING_ZONE_CHECK()
}
