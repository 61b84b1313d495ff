/*
 * Defines the Room database at schema version 5 with nine entity tables, and exposes the DAOs the
 * rest of the code uses to read and write them. The converter classes are registered on the
 * database, so every entity and DAO can store their non-primitive column types. Each Migration
 * object raises the schema by exactly one version, and Room applies them in sequence, so a version
 * 1 file passes through 1→2, 2→3, 3→4 and 4→5 in that order. The tables and columns these
 * migrations create must match the entity classes at version 5, or Room's schema check fails when
 * the database is opened.
 */
package com.dorbetix.model.database

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressDao
import com.dorbetix.model.database.daos.CustomerDao
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.DriveCarAlt
import com.dorbetix.model.database.daos.DriveDao
import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.database.daos.DriveReceipt
import com.dorbetix.model.database.daos.LatLngTypeConverter
import com.dorbetix.model.database.daos.RegionDao
import com.dorbetix.model.database.daos.RegionInfo
import com.dorbetix.model.services.dorbetix.endpoints.RideCar
import com.dorbetix.model.database.daos.RideDao
import com.dorbetix.model.database.daos.RideHistoryData
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.database.daos.ServiceListConverter
import com.dorbetix.model.services.dorbetix.endpoints.LocationConverter
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDisplayConverter

/**
 * Any change to these entities needs a higher version number and a matching Migration for existing
 * installs.
 */
@androidx.room.Database(
    entities = [
        DriveCar::class,
        RideCar::class,
        Address::class,
        RegionInfo::class,
        DriveHistoryData::class,
        RideHistoryData::class,
        DriveReceipt::class,
        RideReceipt::class,
        DriveCarAlt::class
    ],
    version = 5
)
/**
 * Declared on the database, these converters apply to every entity and DAO query below.
 */
@TypeConverters(
    LatLngTypeConverter::class,
    ServiceListConverter::class,
    PaymentDisplayConverter::class,
    LocationConverter::class
)
abstract class Database : RoomDatabase() {
    abstract fun driveDao(): DriveDao
    abstract fun rideDao(): RideDao
    abstract fun addressDao(): AddressDao
    abstract fun regionDao(): RegionDao
    abstract fun tripDao(): CustomerDao
}

/**
 * SQLite rejects ADD COLUMN ... NOT NULL without a non-null default, so existing drive_car rows
 * receive '[]' here.
 */
val migration_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE drive_car ADD COLUMN services TEXT NOT NULL DEFAULT '[]'")
        // IF NOT EXISTS leaves an existing table as it is, and the two history tables share
        // identical columns.
        db.execSQL("CREATE TABLE if not exists drive_history (id INTEGER PRIMARY KEY, tripId TEXT NOT NULL, type TEXT NOT NULL, server_date TEXT NOT NULL, display_date TEXT NOT NULL, display_time TEXT NOT NULL, date_group TEXT NOT NULL, cost TEXT NOT NULL)")
        db.execSQL("CREATE TABLE if not exists ride_history (id INTEGER PRIMARY KEY, tripId TEXT NOT NULL, type TEXT NOT NULL, server_date TEXT NOT NULL, display_date TEXT NOT NULL, display_time TEXT NOT NULL, date_group TEXT NOT NULL, cost TEXT NOT NULL)")
    }
}

val migration_2_3 = object: Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Receipts are keyed by a text id, unlike the integer keys of the history tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS drive_receipt (id TEXT PRIMARY KEY NOT NULL, startTime TEXT NOT NULL, endTime TEXT NOT NULL, startLocation TEXT NOT NULL, endLocation TEXT NOT NULL, carImage TEXT NOT NULL, carModel TEXT NOT NULL, carPlate TEXT NOT NULL, paymentDetails TEXT NOT NULL, total REAL NOT NULL, cc TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS ride_receipt (id TEXT PRIMARY KEY NOT NULL, startTime TEXT NOT NULL, endTime TEXT NOT NULL, startLocation TEXT NOT NULL, endLocation TEXT NOT NULL, carImage TEXT NOT NULL, carModel TEXT NOT NULL, carPlate TEXT NOT NULL, driverImage TEXT NOT NULL, driverName TEXT NOT NULL, fare REAL NOT NULL, total REAL NOT NULL, cc TEXT NOT NULL)")
    }
}

val migration_3_4 = object: Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS drive_car_alt (id INTEGER PRIMARY KEY NOT NULL, availableAt INTEGER NOT NULL)")
    }
}

val migration_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing cars get an empty vin, because the NOT NULL column needs a default.
        db.execSQL("ALTER TABLE drive_car ADD COLUMN vin TEXT NOT NULL DEFAULT ''")
    }
}
