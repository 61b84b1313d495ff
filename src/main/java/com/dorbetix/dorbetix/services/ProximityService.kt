/*
 * Watches a reserved rental from an unbound started service and posts an ongoing notification
 * while the device is farther from the rented car than a configured distance. onStartCommand
 * combines the rental, the car, a sampled location and the unlock-distance setting into
 * ProximityState values, handled on the main thread. Each value stops the service, posts the
 * notification once, or cancels it. notificationManager is the shared state: it gates
 * createNotification and is what stopService and onDestroy cancel through.
 */
package com.dorbetix.dorbetix.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.dorbetix.model.util.METERS_TO_FEET
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.dorbetix.model.business.ActiveRental
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.business.SystemModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.DoorStatus
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function4
import java.util.concurrent.TimeUnit

class ProximityService : Service() {

	private val locationModel: LocationModel = AppDirector.provider.locationModel()
	private val rentalModel: RentalModel = AppDirector.provider.rentalModel()
	private val systemModel: SystemModel = AppDirector.provider.systemModel()

	/**
	 * Holds the combined subscription so that a new start or a stop can dispose it.
	 */
	private var disposable: Disposable? = null
	private var notificationManager: NotificationManagerCompat? = null

	/**
	 * One-element output buffer reused by Location.distanceBetween on each emission; index 0
	 * receives the distance in meters.
	 */
	private val distanceFromCar = FloatArray(1)

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

		// A repeated start drops the earlier subscription, so two pipelines do not drive the
		// notification side by side.
		disposable?.dispose()

		// Retry up to 5 times, waiting 3 seconds between attempts
		val rentalObservable = rentalModel.getRental()
				.retryWhen { it.zipWith(Observable.range(1, 5), BiFunction<Throwable, Int, Int> { _, i -> i })
								   .flatMap { Observable.timer(3, TimeUnit.SECONDS) } }

		val carObservable = rentalModel.fetchRentedCar()
				.toObservable()
				.retryWhen { it.zipWith(Observable.range(1, 5), BiFunction<Throwable, Int, Int> { _, i -> i })
								   .flatMap { Observable.timer(3, TimeUnit.SECONDS) } }

		// Sampling emits at most one location per three-second window, so frequent fixes do not
		// recompute the distance on every update.
		val locationObservable = locationModel.observeCurrentLocation()
				.sample(3, TimeUnit.SECONDS)

		// A failed settings load falls back to 300, so this source does not end the combined
		// stream with an error.
		val unlockDistanceObservable = systemModel.getSystemSettings()
				.map { it.unlockButtonDisplayDistance }
				.onErrorReturn { 300 }
				.toObservable()

		// combineLatest waits until all four sources have emitted once, then builds a new
		// ProximityState whenever any of them emits, pairing it with the latest value of the
		// others.
		disposable = Observable.combineLatest(
				rentalObservable,
				carObservable,
				locationObservable,
				unlockDistanceObservable,
				Function4<Rental, DriveCar, Location, Int, ProximityState> { rental, car, location, unlockDistance ->
					return@Function4 ProximityState(rental, location, car, unlockDistance)
				}
		)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({
							   val notReserved = it.rental !is Reserved
							   // Only an ActiveRental can report a door status; any other rental
							   // type yields null here and counts as not locked.
							   val carLocked = (it.rental as? ActiveRental)?.command?.doorStatus == DoorStatus.LOCKED

							   Location.distanceBetween(it.car.latitude, it.car.longitude,
							                            it.location.latitude, it.location.longitude,
							                            distanceFromCar)

							   val distanceInFeet = distanceFromCar[0] * METERS_TO_FEET

							   // Stopping is checked first, so a locked or non-Reserved rental
							   // never shows the notification. Within the unlock distance the
							   // notification is removed, and shown again once the device moves away.
							   when {
								   notReserved || carLocked -> stopService()

								   // Example: with unlockDistance 300, a converted distance of 350
								   // posts the notification, and 250 falls to the cancel branch.
								   distanceInFeet > it.unlockDistance ->
									   createNotification(getString(R.string.unlock_service_title),
									                      getString(R.string.unlock_service_body))

								   else -> {
									   notificationManager?.cancel(ID)
									   // Clearing the manager lets createNotification post again
									   // once the device moves back out of range.
									   notificationManager = null
								   }
							   }

						   }, { stopService() })

		// The error callback above stops the service on any failure that reaches it.
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start request arrives.
		return Service.START_NOT_STICKY
	}

	override fun onDestroy() {
		notificationManager?.cancel(ID)
		disposable?.dispose()
		super.onDestroy()
	}

	/**
	 * Serves both the stop condition and stream errors; because the service is unbound, stopSelf
	 * leads to onDestroy, which repeats the cancel and dispose.
	 */
	private fun stopService() {
		notificationManager?.cancel(ID)
		disposable?.dispose()
		stopSelf()
	}

	private fun createNotification(title: String, text: String) {

		// While a notification is posted, later calls return here, so it is built only once.
		if (notificationManager != null)
			return

		// The channel must exist before notify on API 26 and later, and the builder below uses the
		// same TAG as its channel id.
		createNotificationChannel()

		val intent = PendingIntent.getActivity(this, 0,
		                                       Intent(this, HomeActivity::class.java), 0)

		val largeIcon = BitmapFactoryInstrumentation.decodeResource(resources,
		                                             R.mipmap.ic_launcher)

		// Ongoing keeps the notification from being swiped away, and low priority with a
		// low-importance channel keeps it quiet.
		val notificationBuilder = NotificationCompat.Builder(this, TAG)
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(ResourcesCompat.getColor(resources, R.color.bg_blue, null))
				.setLargeIcon(largeIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setOngoing(true)
				.setVibrate(longArrayOf(1000, 1000))
				.setContentIntent(intent)

		val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE)

		if (permission == PackageManager.PERMISSION_GRANTED) {
			notificationBuilder.setVibrate(longArrayOf(1000, 1000))
		}

		// Setting the manager makes later calls return early until the notification is cancelled,
		// and gives cancel(ID) a manager to act on.
		notificationManager = NotificationManagerCompat.from(this)
		notificationManager?.notify(ID, notificationBuilder.build())
	}

	private fun createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val name = getString(R.string.app_name)
			val description = "Notifications Channel"
			val importance = NotificationManager.IMPORTANCE_LOW
			val channel = NotificationChannel(TAG, name, importance)
			channel.description = description
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			val notificationManager = getSystemService<NotificationManager>(NotificationManager::class.java)
					?: throw NullPointerException()
			notificationManager.createNotificationChannel(channel)
		}
	}

	companion object {
		/**
		 * TAG doubles as the channel id; ID names the single notification that notify and cancel
		 * act on.
		 */
		private const val TAG = "PROXIMITY_SERVICE"
		private const val ID = 5672
	}
}
