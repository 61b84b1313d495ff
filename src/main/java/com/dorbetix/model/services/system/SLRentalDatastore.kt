package com.dorbetix.model.services.system

import android.content.Context
import android.content.SharedPreferences
import android.location.Location

/**
 * Holds the current rental in the "rental_data_store" preferences. apply() updates memory at once
 * and writes to disk later.
 */
class SLRentalDatastore(context: Context) : RentalDatastore {

  private val prefs: SharedPreferences = context.getSharedPreferences("rental_data_store", Context.MODE_PRIVATE)

  override fun setRentalId(rentalId: String) {
    prefs.edit().putString("id", rentalId).apply()
  }

  override fun getRentalId(): String = prefs.getString("id", "")

  override fun getPreviousRentalId(): String  = prefs.getString("previous_id", "")

  /**
   * This checks only that the key exists, so an empty id set by initRental still counts as a
   * rental.
   */
  override fun hasRental(): Boolean  = prefs.contains("id")

  override fun setBookedTime(time: String) {
    prefs.edit().putString("booked_time", time).apply()
  }

  override fun getBookedTime(): String = prefs.getString("booked_time", "")

  override fun getCarId() = prefs.getString("car_id", "")

  override fun setCarId(id: String) {
    prefs.edit().putString("car_id", id).apply()
  }

  override fun setParked(value: Boolean) {
    prefs.edit().putBoolean("parked", value).apply()
  }

  override fun getParked() = prefs.getBoolean("parked", false)

  /**
   * A value of -1 means no validity has been stored.
   */
  override fun getValidUntil() = prefs.getLong("valid_until", -1L)

  override fun updateValidUntil(validUntil: Long) {
    prefs.edit().putLong("valid_until", validUntil).apply()
  }

  /**
   * Defaults to 5 when the key is absent. The decrement is not clamped, so a count of 0 becomes
   * -1.
   */
  override fun getSignalsLeft() = prefs.getInt("signals_left",
          SECURITY_SIGNAL_LIMIT )

  override fun decrementSignalsLeft() {
    prefs.edit().putInt("signals_left", getSignalsLeft() - 1).apply()
  }

  override fun resetSignalsLeft() {
    prefs.edit().putInt("signals_left", SECURITY_SIGNAL_LIMIT).apply()
  }

  override fun setEventId(eventId: String) {
    prefs.edit().putString("event_id", eventId).apply()
  }

  override fun getEventId() = prefs.getString("event_id", "")

  override fun setServiceId(serviceId: String) {
    prefs.edit().putString("service_id", serviceId).apply()
  }

  override fun getServiceId() = prefs.getString("service_id", "")

  override fun setBookingLocation(location: Location?) {
    // For a null location, the provider is stored as null and both coordinates as the text "null".
    prefs.edit().putString("locationProvider", location?.provider)
            .putString("latitude", location?.latitude.toString())
            .putString("longitude", location?.longitude.toString()).apply()
  }

  /**
   * Never returns null. With nothing stored, this gives latitude 0, longitude 0 and an empty
   * provider.
   */
  override fun getBookingLocation(): Location? {
    val latitude = prefs.getString("latitude", "0").toDouble()
    val longitude = prefs.getString("longitude", "0").toDouble()
    val provider = prefs.getString("locationProvider", "")

    return Location(provider).apply {
      this.latitude = latitude
      this.longitude = longitude
    }
  }

  override fun setCreatedTime(time: Long) {
    prefs.edit().putLong("created_time", time).apply()
  }

  override fun getCreatedTime(): Long = prefs.getLong("created_time", 0L)

  override fun initRental(rentalId: String, eventId: String) {
    setRentalId(rentalId)
    setEventId(eventId)
    // Clears the booked time so it is not carried over from the last rental.
    setBookedTime("")
  }

  override fun clearRental() {
    // The current id is read before removal and kept as previous_id. Keys that are never written
    // here are also removed.
    getRentalId().let { previousId ->
      prefs.edit()
              .remove("id")
              .remove("event_id")
              .remove("valid_until")
              .remove("car_id")
              .remove("booked_time")
              .remove("created_time")
              .remove("parked")
              .remove("service_id")
              .remove("door_status")
              .remove("pin_request")
              .remove("last_command")
              .remove("pin_event")
              .putString("previous_id", previousId)
              .apply()
      // The count is reset to 5 in a separate edit after the removals.
      resetSignalsLeft()
    }
  }

  companion object {
    private const val SECURITY_SIGNAL_LIMIT = 5
  }
}
