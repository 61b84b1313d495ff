/*
 * Banner actions that are matched by name, with NONE as the fallback for missing or unmatched
 * values.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class NotificationAction {
	SHOW,
	DISMISS,
	NONE
}
