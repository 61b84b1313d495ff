/*
 * Describes a notification by a required type, with action, web view URL and text all optional.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class NotificationResponse(val type: String,
                                val action: String?,
                                val webViewUrl: String?,
                                val text: String?)
