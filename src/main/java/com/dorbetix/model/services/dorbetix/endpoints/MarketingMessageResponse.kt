/*
 * Wraps an in-app notification, which may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class MarketingMessageResponse(val inAppNotification: NotificationResponse?)
