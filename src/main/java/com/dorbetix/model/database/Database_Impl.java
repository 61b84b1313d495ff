/*
 * Defines a SQLite schema of nine tables through Room. It can create those tables, drop them,
 * check a migrated schema column by column, and delete every row in one transaction.
 * createOpenHelper wraps a RoomOpenHelper delegate that Room calls when the file is created,
 * opened or upgraded. On open, the delegate stores the connection in mDatabase and starts the
 * invalidation tracker, which watches the same nine table names that createInvalidationTracker
 * lists. Each DAO getter builds its implementation at most once, passing it this database. Each
 * execSQL call goes through SQLiteInstrumentation when the connection is a platform
 * SQLiteDatabase, and otherwise runs on the support wrapper.
 */
package com.dorbetix.model.database;

import android.database.sqlite.SQLiteDatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.dorbetix.model.database.daos.AddressDao;
import com.dorbetix.model.database.daos.AddressDao_Impl;
import com.dorbetix.model.database.daos.CustomerDao;
import com.dorbetix.model.database.daos.CustomerDao_Impl;
import com.dorbetix.model.database.daos.DriveDao;
import com.dorbetix.model.database.daos.DriveDao_Impl;
import com.dorbetix.model.database.daos.RegionDao;
import com.dorbetix.model.database.daos.RegionDao_Impl;
import com.dorbetix.model.database.daos.RideDao;
import com.dorbetix.model.database.daos.RideDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class Database_Impl extends Database {
  /**
   * Null until the first driveDao() call. It is volatile so that a reference set inside the
   * synchronized block is fully visible to threads that read it on the lock-free fast path.
   */
  private volatile DriveDao _driveDao;

  /**
   * Cached by rideDao() and published the same way as _driveDao.
   */
  private volatile RideDao _rideDao;

  /**
   * Cached by addressDao() and published the same way as _driveDao.
   */
  private volatile AddressDao _addressDao;

  /**
   * Cached by regionDao() and published the same way as _driveDao.
   */
  private volatile RegionDao _regionDao;

  /**
   * Backs tripDao(), which returns this CustomerDao. It is built lazily and published the same way
   * as the other cached DAOs.
   */
  private volatile CustomerDao _customerDao;

  /**
   * Builds a RoomOpenHelper callback around the schema delegate below and hands it to the
   * configuration's helper factory. Creating, upgrading and opening the file all reach this class
   * through that delegate.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 5 is the schema version given to the delegate. The two strings after the delegate are the
    // identity hashes that RoomOpenHelper compares with the row stored in room_master_table. The
    // first must stay equal to the value that createAllTables inserts, or opening the database
    // fails the identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      // Runs when a new file is created, and again after Room drops the schema instead of
      // migrating. It creates each table before the index that refers to it, then records the
      // schema identity last.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The cast to Object lets Java accept this instanceof test. SQLiteDatabase is a final
        // class that does not implement SupportSQLiteDatabase, so a direct test would not compile.
        // On a match the statement goes through SQLiteInstrumentation.execSQL; every other
        // statement in this file follows the same two-way pattern.
        if ((Object) _db instanceof SQLiteDatabase) {
          // In drive_car, id is an INTEGER PRIMARY KEY without AUTOINCREMENT, and fuelType,
          // battery and image are its only nullable columns. The types and NOT NULL flags here
          // must match the drive_car entries in validateMigration exactly.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `drive_car` (`id` INTEGER NOT NULL, `vin` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `address` TEXT NOT NULL, `plate` TEXT NOT NULL, `fleet` TEXT NOT NULL, `fuel` REAL NOT NULL, `fuelType` TEXT, `battery` REAL, `range` REAL NOT NULL, `capacity` INTEGER NOT NULL, `make` TEXT NOT NULL, `image` TEXT, `type` INTEGER NOT NULL, `rate` REAL NOT NULL, `available` INTEGER NOT NULL, `services` TEXT NOT NULL, PRIMARY KEY(`id`))");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `drive_car` (`id` INTEGER NOT NULL, `vin` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `address` TEXT NOT NULL, `plate` TEXT NOT NULL, `fleet` TEXT NOT NULL, `fuel` REAL NOT NULL, `fuelType` TEXT, `battery` REAL, `range` REAL NOT NULL, `capacity` INTEGER NOT NULL, `make` TEXT NOT NULL, `image` TEXT, `type` INTEGER NOT NULL, `rate` REAL NOT NULL, `available` INTEGER NOT NULL, `services` TEXT NOT NULL, PRIMARY KEY(`id`))");
        }
        // The unique index on plate means inserting a drive_car row whose plate is already present
        // violates the constraint.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE UNIQUE INDEX `index_drive_car_plate` ON `drive_car` (`plate`)");
        } else {
          _db.execSQL("CREATE UNIQUE INDEX `index_drive_car_plate` ON `drive_car` (`plate`)");
        }
        // AUTOINCREMENT makes SQLite give each new ride_car row an id larger than any it has used
        // before, tracked in sqlite_sequence, so ids of deleted rows are not reused.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `ride_car` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `plate` TEXT NOT NULL, `booked` INTEGER NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `ride_car` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `plate` TEXT NOT NULL, `booked` INTEGER NOT NULL)");
        }
        // Like drive_car, ride_car allows at most one row per plate.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE UNIQUE INDEX `index_ride_car_plate` ON `ride_car` (`plate`)");
        } else {
          _db.execSQL("CREATE UNIQUE INDEX `index_ride_car_plate` ON `ride_car` (`plate`)");
        }
        // In address, only type is required; name, address, lat and lng may be NULL.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `address` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `address` TEXT, `lat` REAL, `lng` REAL, `type` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `address` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `address` TEXT, `lat` REAL, `lng` REAL, `type` TEXT NOT NULL)");
        }
        // The uniqueness covers the pair of address and type, in that column order. For example,
        // ("Main St", "home") and ("Main St", "work") can both exist, but a second ("Main St",
        // "home") cannot. SQLite treats NULLs as distinct in a unique index, so two rows with a
        // NULL address and the same type are both accepted.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE UNIQUE INDEX `index_address_address_type` ON `address` (`address`, `type`)");
        } else {
          _db.execSQL("CREATE UNIQUE INDEX `index_address_address_type` ON `address` (`address`, `type`)");
        }
        // Here id lacks NOT NULL, so validateMigration expects notNull false for it. Inserting
        // NULL into this INTEGER PRIMARY KEY still makes SQLite assign a new rowid.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `region_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `polygon` TEXT NOT NULL, `region` INTEGER NOT NULL, `restriction` TEXT)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `region_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `polygon` TEXT NOT NULL, `region` INTEGER NOT NULL, `restriction` TEXT)");
        }
        // Every column except id is NOT NULL, and none is indexed.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `drive_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `tripId` TEXT NOT NULL, `type` TEXT NOT NULL, `server_date` TEXT NOT NULL, `display_date` TEXT NOT NULL, `display_time` TEXT NOT NULL, `date_group` TEXT NOT NULL, `cost` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `drive_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `tripId` TEXT NOT NULL, `type` TEXT NOT NULL, `server_date` TEXT NOT NULL, `display_date` TEXT NOT NULL, `display_time` TEXT NOT NULL, `date_group` TEXT NOT NULL, `cost` TEXT NOT NULL)");
        }
        // ride_history has exactly the same columns as drive_history, so a change to one table's
        // shape must also be applied to the other's validation block if both are meant to stay
        // alike.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `ride_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `tripId` TEXT NOT NULL, `type` TEXT NOT NULL, `server_date` TEXT NOT NULL, `display_date` TEXT NOT NULL, `display_time` TEXT NOT NULL, `date_group` TEXT NOT NULL, `cost` TEXT NOT NULL)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `ride_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `tripId` TEXT NOT NULL, `type` TEXT NOT NULL, `server_date` TEXT NOT NULL, `display_date` TEXT NOT NULL, `display_time` TEXT NOT NULL, `date_group` TEXT NOT NULL, `cost` TEXT NOT NULL)");
        }
        // This table is keyed by a TEXT id rather than an integer rowid, so each row must be given
        // its id on insert.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `drive_receipt` (`id` TEXT NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `startLocation` TEXT NOT NULL, `endLocation` TEXT NOT NULL, `carImage` TEXT NOT NULL, `carModel` TEXT NOT NULL, `carPlate` TEXT NOT NULL, `paymentDetails` TEXT NOT NULL, `total` REAL NOT NULL, `cc` TEXT NOT NULL, PRIMARY KEY(`id`))");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `drive_receipt` (`id` TEXT NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `startLocation` TEXT NOT NULL, `endLocation` TEXT NOT NULL, `carImage` TEXT NOT NULL, `carModel` TEXT NOT NULL, `carPlate` TEXT NOT NULL, `paymentDetails` TEXT NOT NULL, `total` REAL NOT NULL, `cc` TEXT NOT NULL, PRIMARY KEY(`id`))");
        }
        // ride_receipt adds driverImage, driverName and fare to the drive_receipt columns minus
        // paymentDetails, and all of its columns are NOT NULL.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `ride_receipt` (`id` TEXT NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `startLocation` TEXT NOT NULL, `endLocation` TEXT NOT NULL, `carImage` TEXT NOT NULL, `carModel` TEXT NOT NULL, `carPlate` TEXT NOT NULL, `driverImage` TEXT NOT NULL, `driverName` TEXT NOT NULL, `fare` REAL NOT NULL, `total` REAL NOT NULL, `cc` TEXT NOT NULL, PRIMARY KEY(`id`))");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `ride_receipt` (`id` TEXT NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `startLocation` TEXT NOT NULL, `endLocation` TEXT NOT NULL, `carImage` TEXT NOT NULL, `carModel` TEXT NOT NULL, `carPlate` TEXT NOT NULL, `driverImage` TEXT NOT NULL, `driverName` TEXT NOT NULL, `fare` REAL NOT NULL, `total` REAL NOT NULL, `cc` TEXT NOT NULL, PRIMARY KEY(`id`))");
        }
        // drive_car_alt has only two columns, both required, keyed by a plain integer id.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `drive_car_alt` (`id` INTEGER NOT NULL, `availableAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS `drive_car_alt` (`id` INTEGER NOT NULL, `availableAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        }
        // room_master_table holds Room's schema identity. It is not dropped by dropAllTables, not
        // emptied by clearAllTables, and not watched by the invalidation tracker.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        } else {
          _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        }
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row. Running it again
        // overwrites that row instead of failing on the primary key.
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f0f3779b0e621e817746109271e37db4\")");
        } else {
          _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f0f3779b0e621e817746109271e37db4\")");
        }
      }

      // Drops the nine app tables, and SQLite removes their indices with them. IF EXISTS lets this
      // run on a partly created schema without error. room_master_table is left in place, and
      // createAllTables then overwrites its row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `drive_car`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `drive_car`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `ride_car`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `ride_car`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `address`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `address`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `region_info`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `region_info`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `drive_history`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `drive_history`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `ride_history`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `ride_history`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `drive_receipt`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `drive_receipt`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `ride_receipt`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `ride_receipt`");
        }
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `drive_car_alt`");
        } else {
          _db.execSQL("DROP TABLE IF EXISTS `drive_car_alt`");
        }
      }

      // Runs after createAllTables for a new file. It forwards to each registered callback in list
      // order; mCallbacks is null when none were registered, hence the check.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The order matters: mDatabase is set and the invalidation tracker is initialised on this
      // connection before any user callback runs, so callbacks see a database with both in place.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations. For each table it builds the expected TableInfo and compares it
      // with TableInfo.read of the live file. The first mismatch throws IllegalStateException
      // holding both descriptions, so later tables are not checked. Column arguments are name,
      // declared type, notNull and primary-key position: 1 for the single key column, 0 for the
      // others.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The initial capacity 18 equals the number of columns put below. A column added to the
        // CREATE statement must also be added here, or the comparison fails on every migrated
        // database.
        final HashMap<String, TableInfo.Column> _columnsDriveCar = new HashMap<String, TableInfo.Column>(18);
        // notNull is true because drive_car declares id NOT NULL; region_info and the history
        // tables do not, and their id entries say false.
        _columnsDriveCar.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDriveCar.put("vin", new TableInfo.Column("vin", "TEXT", true, 0));
        _columnsDriveCar.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsDriveCar.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsDriveCar.put("address", new TableInfo.Column("address", "TEXT", true, 0));
        _columnsDriveCar.put("plate", new TableInfo.Column("plate", "TEXT", true, 0));
        _columnsDriveCar.put("fleet", new TableInfo.Column("fleet", "TEXT", true, 0));
        _columnsDriveCar.put("fuel", new TableInfo.Column("fuel", "REAL", true, 0));
        _columnsDriveCar.put("fuelType", new TableInfo.Column("fuelType", "TEXT", false, 0));
        _columnsDriveCar.put("battery", new TableInfo.Column("battery", "REAL", false, 0));
        _columnsDriveCar.put("range", new TableInfo.Column("range", "REAL", true, 0));
        _columnsDriveCar.put("capacity", new TableInfo.Column("capacity", "INTEGER", true, 0));
        _columnsDriveCar.put("make", new TableInfo.Column("make", "TEXT", true, 0));
        _columnsDriveCar.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsDriveCar.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsDriveCar.put("rate", new TableInfo.Column("rate", "REAL", true, 0));
        _columnsDriveCar.put("available", new TableInfo.Column("available", "INTEGER", true, 0));
        _columnsDriveCar.put("services", new TableInfo.Column("services", "TEXT", true, 0));
        // No table here has foreign keys, so each foreign-key set is empty. TableInfo equality
        // still compares them, so a key added by a migration would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriveCar = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriveCar = new HashSet<TableInfo.Index>(1);
        // The index is described by name, uniqueness and column list, and all three must match
        // what createAllTables made.
        _indicesDriveCar.add(new TableInfo.Index("index_drive_car_plate", true, Arrays.asList("plate")));
        final TableInfo _infoDriveCar = new TableInfo("drive_car", _columnsDriveCar, _foreignKeysDriveCar, _indicesDriveCar);
        // As an example, if an upgrade left plate nullable, read would report notNull false for
        // plate, equals would return false, and the exception below would stop the open.
        final TableInfo _existingDriveCar = TableInfo.read(_db, "drive_car");
        if (!_infoDriveCar.equals(_existingDriveCar)) {
          throw new IllegalStateException("Migration didn't properly handle drive_car(com.dorbetix.model.database.daos.DriveCar).\n"
                  + " Expected:\n" + _infoDriveCar + "\n"
                  + " Found:\n" + _existingDriveCar);
        }
        // Capacity 5 matches ride_car's five columns.
        final HashMap<String, TableInfo.Column> _columnsRideCar = new HashMap<String, TableInfo.Column>(5);
        _columnsRideCar.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRideCar.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsRideCar.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsRideCar.put("plate", new TableInfo.Column("plate", "TEXT", true, 0));
        _columnsRideCar.put("booked", new TableInfo.Column("booked", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRideCar = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRideCar = new HashSet<TableInfo.Index>(1);
        _indicesRideCar.add(new TableInfo.Index("index_ride_car_plate", true, Arrays.asList("plate")));
        final TableInfo _infoRideCar = new TableInfo("ride_car", _columnsRideCar, _foreignKeysRideCar, _indicesRideCar);
        final TableInfo _existingRideCar = TableInfo.read(_db, "ride_car");
        if (!_infoRideCar.equals(_existingRideCar)) {
          throw new IllegalStateException("Migration didn't properly handle ride_car(com.dorbetix.model.database.daos.RideCar).\n"
                  + " Expected:\n" + _infoRideCar + "\n"
                  + " Found:\n" + _existingRideCar);
        }
        // Six columns for address; only id and type are marked notNull, matching the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsAddress = new HashMap<String, TableInfo.Column>(6);
        _columnsAddress.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAddress.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsAddress.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsAddress.put("lat", new TableInfo.Column("lat", "REAL", false, 0));
        _columnsAddress.put("lng", new TableInfo.Column("lng", "REAL", false, 0));
        _columnsAddress.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAddress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAddress = new HashSet<TableInfo.Index>(1);
        // The index column list must be in the order address, then type, as created; the reverse
        // order would not match.
        _indicesAddress.add(new TableInfo.Index("index_address_address_type", true, Arrays.asList("address","type")));
        final TableInfo _infoAddress = new TableInfo("address", _columnsAddress, _foreignKeysAddress, _indicesAddress);
        final TableInfo _existingAddress = TableInfo.read(_db, "address");
        if (!_infoAddress.equals(_existingAddress)) {
          throw new IllegalStateException("Migration didn't properly handle address(com.dorbetix.model.database.daos.Address).\n"
                  + " Expected:\n" + _infoAddress + "\n"
                  + " Found:\n" + _existingAddress);
        }
        // region_info has no NOT NULL on id, so its id column expects notNull false here.
        final HashMap<String, TableInfo.Column> _columnsRegionInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsRegionInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsRegionInfo.put("polygon", new TableInfo.Column("polygon", "TEXT", true, 0));
        _columnsRegionInfo.put("region", new TableInfo.Column("region", "INTEGER", true, 0));
        _columnsRegionInfo.put("restriction", new TableInfo.Column("restriction", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegionInfo = new HashSet<TableInfo.ForeignKey>(0);
        // An empty index set means validation also fails if a migration leaves any index on
        // region_info.
        final HashSet<TableInfo.Index> _indicesRegionInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegionInfo = new TableInfo("region_info", _columnsRegionInfo, _foreignKeysRegionInfo, _indicesRegionInfo);
        final TableInfo _existingRegionInfo = TableInfo.read(_db, "region_info");
        if (!_infoRegionInfo.equals(_existingRegionInfo)) {
          throw new IllegalStateException("Migration didn't properly handle region_info(com.dorbetix.model.database.daos.RegionInfo).\n"
                  + " Expected:\n" + _infoRegionInfo + "\n"
                  + " Found:\n" + _existingRegionInfo);
        }
        // Eight columns for drive_history; id is the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsDriveHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsDriveHistory.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsDriveHistory.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 0));
        _columnsDriveHistory.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsDriveHistory.put("server_date", new TableInfo.Column("server_date", "TEXT", true, 0));
        _columnsDriveHistory.put("display_date", new TableInfo.Column("display_date", "TEXT", true, 0));
        _columnsDriveHistory.put("display_time", new TableInfo.Column("display_time", "TEXT", true, 0));
        _columnsDriveHistory.put("date_group", new TableInfo.Column("date_group", "TEXT", true, 0));
        _columnsDriveHistory.put("cost", new TableInfo.Column("cost", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriveHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriveHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriveHistory = new TableInfo("drive_history", _columnsDriveHistory, _foreignKeysDriveHistory, _indicesDriveHistory);
        final TableInfo _existingDriveHistory = TableInfo.read(_db, "drive_history");
        if (!_infoDriveHistory.equals(_existingDriveHistory)) {
          throw new IllegalStateException("Migration didn't properly handle drive_history(com.dorbetix.model.database.daos.DriveHistoryData).\n"
                  + " Expected:\n" + _infoDriveHistory + "\n"
                  + " Found:\n" + _existingDriveHistory);
        }
        // ride_history mirrors drive_history column for column.
        final HashMap<String, TableInfo.Column> _columnsRideHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsRideHistory.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsRideHistory.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 0));
        _columnsRideHistory.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsRideHistory.put("server_date", new TableInfo.Column("server_date", "TEXT", true, 0));
        _columnsRideHistory.put("display_date", new TableInfo.Column("display_date", "TEXT", true, 0));
        _columnsRideHistory.put("display_time", new TableInfo.Column("display_time", "TEXT", true, 0));
        _columnsRideHistory.put("date_group", new TableInfo.Column("date_group", "TEXT", true, 0));
        _columnsRideHistory.put("cost", new TableInfo.Column("cost", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRideHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRideHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRideHistory = new TableInfo("ride_history", _columnsRideHistory, _foreignKeysRideHistory, _indicesRideHistory);
        final TableInfo _existingRideHistory = TableInfo.read(_db, "ride_history");
        if (!_infoRideHistory.equals(_existingRideHistory)) {
          throw new IllegalStateException("Migration didn't properly handle ride_history(com.dorbetix.model.database.daos.RideHistoryData).\n"
                  + " Expected:\n" + _infoRideHistory + "\n"
                  + " Found:\n" + _existingRideHistory);
        }
        // Eleven columns for drive_receipt, with the TEXT id as primary key at position 1.
        final HashMap<String, TableInfo.Column> _columnsDriveReceipt = new HashMap<String, TableInfo.Column>(11);
        _columnsDriveReceipt.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDriveReceipt.put("startTime", new TableInfo.Column("startTime", "TEXT", true, 0));
        _columnsDriveReceipt.put("endTime", new TableInfo.Column("endTime", "TEXT", true, 0));
        _columnsDriveReceipt.put("startLocation", new TableInfo.Column("startLocation", "TEXT", true, 0));
        _columnsDriveReceipt.put("endLocation", new TableInfo.Column("endLocation", "TEXT", true, 0));
        _columnsDriveReceipt.put("carImage", new TableInfo.Column("carImage", "TEXT", true, 0));
        _columnsDriveReceipt.put("carModel", new TableInfo.Column("carModel", "TEXT", true, 0));
        _columnsDriveReceipt.put("carPlate", new TableInfo.Column("carPlate", "TEXT", true, 0));
        _columnsDriveReceipt.put("paymentDetails", new TableInfo.Column("paymentDetails", "TEXT", true, 0));
        _columnsDriveReceipt.put("total", new TableInfo.Column("total", "REAL", true, 0));
        _columnsDriveReceipt.put("cc", new TableInfo.Column("cc", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriveReceipt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriveReceipt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriveReceipt = new TableInfo("drive_receipt", _columnsDriveReceipt, _foreignKeysDriveReceipt, _indicesDriveReceipt);
        final TableInfo _existingDriveReceipt = TableInfo.read(_db, "drive_receipt");
        if (!_infoDriveReceipt.equals(_existingDriveReceipt)) {
          throw new IllegalStateException("Migration didn't properly handle drive_receipt(com.dorbetix.model.database.daos.DriveReceipt).\n"
                  + " Expected:\n" + _infoDriveReceipt + "\n"
                  + " Found:\n" + _existingDriveReceipt);
        }
        // Thirteen columns for ride_receipt, including driverImage, driverName and fare, which
        // drive_receipt does not have.
        final HashMap<String, TableInfo.Column> _columnsRideReceipt = new HashMap<String, TableInfo.Column>(13);
        _columnsRideReceipt.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsRideReceipt.put("startTime", new TableInfo.Column("startTime", "TEXT", true, 0));
        _columnsRideReceipt.put("endTime", new TableInfo.Column("endTime", "TEXT", true, 0));
        _columnsRideReceipt.put("startLocation", new TableInfo.Column("startLocation", "TEXT", true, 0));
        _columnsRideReceipt.put("endLocation", new TableInfo.Column("endLocation", "TEXT", true, 0));
        _columnsRideReceipt.put("carImage", new TableInfo.Column("carImage", "TEXT", true, 0));
        _columnsRideReceipt.put("carModel", new TableInfo.Column("carModel", "TEXT", true, 0));
        _columnsRideReceipt.put("carPlate", new TableInfo.Column("carPlate", "TEXT", true, 0));
        _columnsRideReceipt.put("driverImage", new TableInfo.Column("driverImage", "TEXT", true, 0));
        _columnsRideReceipt.put("driverName", new TableInfo.Column("driverName", "TEXT", true, 0));
        _columnsRideReceipt.put("fare", new TableInfo.Column("fare", "REAL", true, 0));
        _columnsRideReceipt.put("total", new TableInfo.Column("total", "REAL", true, 0));
        _columnsRideReceipt.put("cc", new TableInfo.Column("cc", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRideReceipt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRideReceipt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRideReceipt = new TableInfo("ride_receipt", _columnsRideReceipt, _foreignKeysRideReceipt, _indicesRideReceipt);
        final TableInfo _existingRideReceipt = TableInfo.read(_db, "ride_receipt");
        if (!_infoRideReceipt.equals(_existingRideReceipt)) {
          throw new IllegalStateException("Migration didn't properly handle ride_receipt(com.dorbetix.model.database.daos.RideReceipt).\n"
                  + " Expected:\n" + _infoRideReceipt + "\n"
                  + " Found:\n" + _existingRideReceipt);
        }
        // Two required integer columns for drive_car_alt, with id as the key.
        final HashMap<String, TableInfo.Column> _columnsDriveCarAlt = new HashMap<String, TableInfo.Column>(2);
        _columnsDriveCarAlt.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDriveCarAlt.put("availableAt", new TableInfo.Column("availableAt", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriveCarAlt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriveCarAlt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriveCarAlt = new TableInfo("drive_car_alt", _columnsDriveCarAlt, _foreignKeysDriveCarAlt, _indicesDriveCarAlt);
        final TableInfo _existingDriveCarAlt = TableInfo.read(_db, "drive_car_alt");
        if (!_infoDriveCarAlt.equals(_existingDriveCarAlt)) {
          throw new IllegalStateException("Migration didn't properly handle drive_car_alt(com.dorbetix.model.database.daos.DriveCarAlt).\n"
                  + " Expected:\n" + _infoDriveCarAlt + "\n"
                  + " Found:\n" + _existingDriveCarAlt);
        }
      }
    }, "f0f3779b0e621e817746109271e37db4", "1ac6d9a5206799c9f3dbb85309b39171");
    // The file name comes from the Room configuration, and Room leaves it null for an in-memory
    // database. The callback built above receives the create, open and upgrade events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // This class only supplies the configuration; the factory from the Room configuration decides
    // which SQLite helper is built.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Change observers are tracked only for the tables named here. A table added to createAllTables
   * must also be added here so observers of it are notified.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "drive_car","ride_car","address","region_info","drive_history","ride_history","drive_receipt","ride_receipt","drive_car_alt");
  }

  /**
   * Deletes every row of the nine app tables and then compacts the file. Table definitions and the
   * room_master_table row are kept.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the Room configuration allows main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the database's own methods, not _db directly, so Room's
      // invalidation tracker takes part in it. The deletes then commit or roll back together.
      super.beginTransaction();
      // No table has foreign keys, so the order of the deletes does not matter. DELETE does not
      // reset sqlite_sequence, so AUTOINCREMENT tables continue numbering after their old highest
      // id.
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `drive_car`");
      } else {
        _db.execSQL("DELETE FROM `drive_car`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `ride_car`");
      } else {
        _db.execSQL("DELETE FROM `ride_car`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `address`");
      } else {
        _db.execSQL("DELETE FROM `address`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `region_info`");
      } else {
        _db.execSQL("DELETE FROM `region_info`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `drive_history`");
      } else {
        _db.execSQL("DELETE FROM `drive_history`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `ride_history`");
      } else {
        _db.execSQL("DELETE FROM `ride_history`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `drive_receipt`");
      } else {
        _db.execSQL("DELETE FROM `drive_receipt`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `ride_receipt`");
      } else {
        _db.execSQL("DELETE FROM `ride_receipt`");
      }
      if ((Object) _db instanceof SQLiteDatabase) {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `drive_car_alt`");
      } else {
        _db.execSQL("DELETE FROM `drive_car_alt`");
      }
      // This is reached only if every DELETE succeeded. An exception skips it, and endTransaction
      // then rolls back all of the deletes.
      super.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction is always ended, even when a delete throws.
      super.endTransaction();
      // A full WAL checkpoint copies logged pages into the main database file. The cursor is
      // closed at once because only the checkpoint's side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller had an outer transaction open,
      // endTransaction only closed the nested level and inTransaction stays true, so the VACUUM is
      // skipped. Otherwise VACUUM rebuilds the file to reclaim the space the deletes freed.
      if (!_db.inTransaction()) {
        if ((Object) _db instanceof SQLiteDatabase) {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "VACUUM");
        } else {
          _db.execSQL("VACUUM");
        }
      }
    }
  }

  /**
   * Uses double-checked locking. Once the DAO is set, the unlocked read returns it. When two
   * threads both see null, the first to take the lock builds the DAO, and the second finds it
   * non-null on the inner check and returns the same instance.
   */
  @Override
  public DriveDao driveDao() {
    if (_driveDao != null) {
      return _driveDao;
    } else {
      synchronized(this) {
        if(_driveDao == null) {
          _driveDao = new DriveDao_Impl(this);
        }
        return _driveDao;
      }
    }
  }

  /**
   * Same lazy, once-only creation as driveDao, caching the result in _rideDao.
   */
  @Override
  public RideDao rideDao() {
    if (_rideDao != null) {
      return _rideDao;
    } else {
      synchronized(this) {
        if(_rideDao == null) {
          _rideDao = new RideDao_Impl(this);
        }
        return _rideDao;
      }
    }
  }

  /**
   * Same lazy, once-only creation, caching the result in _addressDao.
   */
  @Override
  public AddressDao addressDao() {
    if (_addressDao != null) {
      return _addressDao;
    } else {
      synchronized(this) {
        if(_addressDao == null) {
          _addressDao = new AddressDao_Impl(this);
        }
        return _addressDao;
      }
    }
  }

  /**
   * Same lazy, once-only creation, caching the result in _regionDao.
   */
  @Override
  public RegionDao regionDao() {
    if (_regionDao != null) {
      return _regionDao;
    } else {
      synchronized(this) {
        if(_regionDao == null) {
          _regionDao = new RegionDao_Impl(this);
        }
        return _regionDao;
      }
    }
  }

  /**
   * Returns the CustomerDao stored in _customerDao. It is built once under the lock in the same
   * way as the other DAO getters.
   */
  @Override
  public CustomerDao tripDao() {
    if (_customerDao != null) {
      return _customerDao;
    } else {
      synchronized(this) {
        if(_customerDao == null) {
          _customerDao = new CustomerDao_Impl(this);
        }
        return _customerDao;
      }
    }
  }
}
