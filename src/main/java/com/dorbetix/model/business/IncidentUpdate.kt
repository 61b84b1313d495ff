/*
 * Immutable incident update record that Gson fills from JSON, with @SerializedName binding each
 * snake_case key to its camelCase property.
 */
package com.dorbetix.model.business

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay as raw, unparsed strings, and the three tweet fields typed Any hold whatever
 * value Gson builds for their key.
 */
data class IncidentUpdate(
        val id: String, val body: String, val status: String,
        @SerializedName("affected_components")
        val affectedComponents:List<AffectedComponent>,
        @SerializedName("deliver_notifications")
        val deliverNotifications:Boolean,
        @SerializedName("display_at")
        val displayAt:String,
        @SerializedName("incident_id")
        val incidentId:String,
        @SerializedName("custom_tweet")
        val customTweet: Any,
        @SerializedName("tweet_id")
        val tweetId:Any,
        @SerializedName("twitter_updated_at")
        val twitterUpdatedAt: Any,
        @SerializedName("updated_at")
        val updatedAt:String,
        @SerializedName("wants_twitter_update")
        val wantsTwitterUpdate:Boolean,
        @SerializedName("created_at")
        val createdAt:String
)
