/*
 * Holds one outage incident as Gson reads it from JSON, together with its list of incident
 * updates. Properties without an annotation match JSON keys of the same name, while annotated ones
 * map snake_case keys to camelCase names.
 */
package com.dorbetix.model.business

import com.google.gson.annotations.SerializedName

/**
 * Properties typed Any keep whatever JSON value Gson finds, such as a string, number or nested
 * object, so callers must check the runtime type before using them; the Boolean properties are
 * postmortem and scheduling flags.
 */
data class OutageIncidentModel(
    val id: String,
    val impact: String,
    val monitoring_at: Any,
    val name: String,
    val page_id: String,
    val shortlink: String,
    val status: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("impact_override")
    val impactOverride: Any,
    @SerializedName("incident_updates")
    val incidentUpdates: List<IncidentUpdate>,
    @SerializedName("postmortem_body")
    val postmortemBody: Any,
    @SerializedName("postmortem_body_last_updated_at")
    val postmortemBodyLastUpdatedAt: Any,
    @SerializedName("postmortem_ignored")
    val postmortemIgnored: Boolean,
    @SerializedName("postmortem_notified_subscribers")
    val postmortemNotifiedSubscribers: Boolean,
    @SerializedName("postmortem_notified_twitter")
    val postmortemNotifiedTwitter: Boolean,
    @SerializedName("postmortem_published_at")
    val postmortemPublishedAt: Any,
    @SerializedName("resolved_at")
    val resolvedAt: Any,
    @SerializedName("scheduled_auto_completed")
    val scheduledAutoCompleted: Boolean,
    @SerializedName("scheduled_auto_in_progress")
    val scheduledAutoInProgress: Boolean,
    @SerializedName("scheduled_for")
    val scheduledFor: Any,
    @SerializedName("scheduled_remind_prior")
    val scheduledRemindPrior: Boolean,
    @SerializedName("scheduled_reminded_at")
    val scheduledRemindedAt: Any,
    @SerializedName("scheduled_until")
    val scheduledUntil: Any,
    @SerializedName("updated_at")
    val updatedAt: String
)
