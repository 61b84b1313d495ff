/*
 * Turns incoming Firebase data messages into a system notification that opens HomeActivity.
 * onMessageReceived filters by login state and reads the title and body. showNotification builds
 * the notification and makes sure the channel exists before posting it. CHANNEL_ID ties the
 * builder to the channel created here.
 */
@file:JvmName("FCMServiceKt")

package com.dorbetix.dorbetix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.activities.HomeActivity

class FCMService : FirebaseMessagingService() {

    /**
     * A null message or a logged-out user posts nothing. A missing title or body becomes an empty
     * string rather than skipping the notification.
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        // Notifications are only shown while a user is logged in
        if (message?.data != null && AppDirector.provider.authModel().isLoggedIn()) {
            showNotification(
                message.data["title"] ?: "",
                message.data["body"] ?: ""
            )
        }
    }

    private fun showNotification(
        title: String,
        body: String
    ) {

        val intent = Intent(this, HomeActivity::class.java)

        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK makes a
        // tap open HomeActivity on a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        val largeIcon = BitmapFactoryInstrumentation.decodeResource(resources, R.mipmap.ic_launcher)

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ResourcesCompat.getColor(resources, R.color.bg_blue, null))
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Registering an existing channel ID again does not create a duplicate, so calling this on
        // every message keeps the channel in place before notify on API 26+.
        createNotificationChannel()

        // Because the ID is fixed at 1, each new message replaces the previous notification
        // instead of adding another one.
        NotificationManagerCompat.from(this).notify(1, notificationBuilder.build())
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = "Notifications Channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }
}

const val CHANNEL_ID = "dorbetix_channel"
