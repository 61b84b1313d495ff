/*
 * Keeps the current rental's state in the private SharedPreferences file "rental_data_store", one
 * key per property, with every setter writing through apply so the disk write happens in the
 * background. Absent keys read back as defaults: empty strings, false, 0, -1 for validUntil and 5
 * for signalsLeft. initRental starts a rental, and clearRental ends it by removing its keys,
 * moving the id to previous_id and refilling the signal count. hasRental checks only whether "id"
 * is present.
 */
package com.dorbetix.model.services.system

import android.content.Context
import android.content.SharedPreferences
import android.location.Location

const val RENTAL_DS_FILE = "rental_data_store"
const val RENTAL_ID = "id"
const val EVENT_ID = "event_id"
const val LAST_COMMAND = "last_command"
const val CAR_ID = "car_id"
const val DOOR_STATUS = "door_status"
const val LATITUDE = "latitude"
const val LONGITUDE = "longitude"
const val BOOKED_TIME = "booked_time"
const val CREATED_TIME = "created_time"
const val PIN_REQUEST = "pin_request"
const val PARKED = "parked"
const val PIN_EVENT = "pin_event"
const val VALID_UNTIL = "valid_until"
const val PREVIOUS_ID = "previous_id"
const val SIGNALS_LEFT = "signals_left"
const val LOCATION_PROVIDER = "locationProvider"

class SLRentalDatastore(context: Context) : RentalDatastore {

  private val prefs: SharedPreferences = context.getSharedPreferences("rental_data_store", Context.MODE_PRIVATE)

  /**
   * Reads as empty when no rental is stored; setting even an empty string makes hasRental true,
   * since only the presence of the key counts.
   */
  override var rentalId: String set(rentalId) {
    prefs.edit().putString("id", rentalId).apply()
  }

    get(): String = prefs.getString("id", "")

  override val previousRentalId: String get() = prefs.getString("previous_id", "")

  override fun hasRental(): Boolean  = prefs.contains("id")

  override var bookedTime: String set(time) {
    prefs.edit().putString("booked_time", time).apply()
  }

    get(): String = prefs.getString("booked_time", "")

  override var carId: String get() = prefs.getString("car_id", "")

    set(id) {
    prefs.edit().putString("car_id", id).apply()
  }

  override var parked: Boolean set(value) {
    prefs.edit().putBoolean("parked", value).apply()
  }

    get() = prefs.getBoolean("parked", false)

  override var scheduledRequestId: Int? set(id) {
    // Null removes the key instead of storing a value, so the getter's contains check can tell "no
    // request" apart from a stored 0.
    prefs.edit().apply { if (id == null) remove("scheduled_request_id") else putInt("scheduled_request_id", id) }.apply()
  }

    get() = if (prefs.contains("scheduled_request_id")) prefs.getInt("scheduled_request_id", 0) else null

  /**
   * Reads -1 when never set.
   */
  override val validUntil get() = prefs.getLong("valid_until", -1L)

  override fun updateValidUntil(validUntil: Long) {
    prefs.edit().putLong("valid_until", validUntil).apply()
  }

  override val signalsLeft get() = prefs.getInt("signals_left",
          SECURITY_SIGNAL_LIMIT )

  /**
   * Reads and then writes with no lower bound: 5 becomes 4, and 0 becomes -1.
   */
  override fun decrementSignalsLeft() {
    prefs.edit().putInt("signals_left", signalsLeft - 1).apply()
  }

  override fun resetSignalsLeft() {
    prefs.edit().putInt("signals_left", SECURITY_SIGNAL_LIMIT).apply()
  }

  override var eventId: String set(eventId) {
    prefs.edit().putString("event_id", eventId).apply()
  }

    get() = prefs.getString("event_id", "")

  override var serviceId: String set(serviceId) {
    prefs.edit().putString("service_id", serviceId).apply()
  }

    get() = prefs.getString("service_id", "")

  override var bookingLocation: Location? set(location) {
    // For a null location, toString on the null coordinates stores the text "null". The getter
    // cannot parse that text, so it returns null.
    prefs.edit().putString("locationProvider", location?.provider)
            .putString("latitude", location?.latitude.toString())
            .putString("longitude", location?.longitude.toString()).apply()
  }

  /**
   * With nothing stored, this gives latitude 0, longitude 0 and an empty provider; a stored null
   * location gives null.
   */
    get(): Location? {
    // The default "0" parses to 0.0 when nothing has been stored.
    val latitude = prefs.getString("latitude", "0").toDoubleOrNull() ?: return null
    val longitude = prefs.getString("longitude", "0").toDoubleOrNull() ?: return null
    val provider = prefs.getString("locationProvider", "")

    return Location(provider).apply {
      this.latitude = latitude
      this.longitude = longitude
    }
  }

  override var createdTime: Long set(time) {
    prefs.edit().putLong("created_time", time).apply()
  }

    get(): Long = prefs.getLong("created_time", 0L)

  /**
   * Leaves the car, parking, created time and previous_id values as they were.
   */
  override fun initRental(rentalId: String, eventId: String) {
    this.rentalId = rentalId
    this.eventId = eventId
    bookedTime = ""
  }

  override fun clearRental() {
    // The current id is read before removal and kept as previous_id; clearing again, with no
    // current id, keeps the one before. Keys that are never written here are also removed.
    rentalId.let { previousId ->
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
              .remove("scheduled_request_id")
              .putString("previous_id", previousId.ifEmpty { previousRentalId })
              .apply()
      // Runs as a separate edit after the removals and sets the count back to the limit of 5.
      resetSignalsLeft()
    }
  }

  companion object {
    /**
     * The signal count that a new or cleared rental starts with.
     */
    private const val SECURITY_SIGNAL_LIMIT = 5
  }
}
