/*
 * Maps DriveCar and DriveCarAlt objects to and from the drive_car and drive_car_alt SQLite tables
 * through one RoomDatabase handle. Writes use insertion, update and shared delete statements built
 * once in the constructor, and every write method runs inside a transaction that commits only if
 * its statement returns without throwing. Reads bind a pooled query, walk a Cursor column by
 * column into new objects and close the cursor when done. The Sync reads run on the calling thread
 * and release the query in finally, while the Rx reads defer the query until subscription and
 * release it when the callable is finalized. A single ServiceListConverter turns the service list
 * into one text column on write and back on read.
 */
package com.dorbetix.model.database.daos;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The adapter fields below are declared with raw types but hold generic instances, so calls
 * through them are unchecked.
 */
@SuppressWarnings("unchecked")
public final class DriveDao_Impl extends DriveDao {
  /**
   * Every statement, transaction and query in this class goes through this handle; it is set once
   * in the constructor and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Writes complete DriveCar rows; add and addAll both insert through it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDriveCar;

  /**
   * Writes DriveCarAlt rows but skips any that conflict with an existing row; only addCarAlt uses
   * it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDriveCarAlt;

  /**
   * One instance serves both bind and the three DriveCar readers, so text written to the services
   * column is parsed back by the same converter.
   */
  private final ServiceListConverter __serviceListConverter = new ServiceListConverter();

  /**
   * Rewrites an existing DriveCarAlt row by id; only updateCarAlt uses it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDriveCarAlt;

  /**
   * Shared statements are reused across calls, so every use must acquire the statement first and
   * release it afterwards, as deleteAll and deleteAllExcept do in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllExcept;

  /**
   * Only builds the adapters and shared statements around the database handle; no SQL runs against
   * the database in this constructor.
   */
  public DriveDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriveCar = new EntityInsertionAdapter<DriveCar>(__db) {
      @Override
      public String createQuery() {
        // On a conflict OR REPLACE drops the existing row and inserts the new one, so re-adding a
        // car overwrites all eighteen columns instead of failing. The column order here fixes the
        // bind positions used below.
        return "INSERT OR REPLACE INTO `drive_car`(`id`,`vin`,`latitude`,`longitude`,`address`,`plate`,`fleet`,`fuel`,`fuelType`,`battery`,`range`,`capacity`,`make`,`image`,`type`,`rate`,`available`,`services`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveCar value) {
        // Bind positions are 1-based and follow the column list, e.g. id at 1 and services at 18.
        // Primitive fields are bound directly; each nullable field takes the bindNull branch when
        // null so the column stores SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getVin() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVin());
        }
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        if (value.getAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddress());
        }
        if (value.getPlate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPlate());
        }
        if (value.getFleet() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFleet());
        }
        stmt.bindDouble(8, value.getFuel());
        if (value.getFuelType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFuelType());
        }
        // Battery is a boxed Double, so a missing value is stored as NULL and the readers map that
        // NULL back to null rather than to a number.
        if (value.getBattery() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getBattery());
        }
        stmt.bindDouble(11, value.getRange());
        stmt.bindLong(12, value.getCapacity());
        if (value.getMake() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMake());
        }
        if (value.getImage() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getImage());
        }
        stmt.bindLong(15, value.getType());
        stmt.bindDouble(16, value.getRate());
        // SQLite has no boolean column, so availability is stored as an integer: true binds 1 and
        // false binds 0.
        final int __tmp;
        __tmp = value.getAvailable() ? 1 : 0;
        stmt.bindLong(17, __tmp);
        // The service list is flattened to a single string; when the converter yields null the
        // column is set to NULL.
        final String _tmp = __serviceListConverter.toString(value.getServices());
        if (_tmp == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp);
        }
      }
    };
    this.__insertionAdapterOfDriveCarAlt = new EntityInsertionAdapter<DriveCarAlt>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE a conflicting insert is skipped without error, so an existing row keeps
        // its availableAt; updateCarAlt is the path that changes that value.
        return "INSERT OR IGNORE INTO `drive_car_alt`(`id`,`availableAt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveCarAlt value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAvailableAt());
      }
    };
    this.__updateAdapterOfDriveCarAlt = new EntityDeletionOrUpdateAdapter<DriveCarAlt>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement. The id fills both
        // the SET and WHERE slots, so the key never changes: DriveCarAlt(7, 1000) sets availableAt
        // to 1000 on row 7, and if no row 7 exists nothing changes and nothing is inserted.
        return "UPDATE OR ABORT `drive_car_alt` SET `id` = ?,`availableAt` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveCarAlt value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAvailableAt());
        // The third placeholder is the WHERE key, filled with the same id as the first.
        stmt.bindLong(3, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the whole drive_car table; drive_car_alt is not touched.
        final String _query = "DELETE FROM drive_car";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllExcept = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every drive_car row whose id differs from the single bound value, keeping only
        // rows that match it.
        final String _query = "DELETE FROM drive_car WHERE id != ?";
        return _query;
      }
    };
  }

  @Override
  public void addAll(final List<DriveCar> cars) {
    // All cars are inserted within one transaction, so a failure partway rolls back the rows
    // already written; an empty list commits with nothing written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDriveCar.insert(cars);
      // Reached only if the insert did not throw; without this mark endTransaction rolls the work
      // back.
      __db.setTransactionSuccessful();
    } finally {
      // Closing in finally ends the transaction even when the insert throws, after which the
      // exception still propagates to the caller.
      __db.endTransaction();
    }
  }

  @Override
  public void add(final DriveCar car) {
    // Same commit-or-rollback pattern as addAll, for a single car.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDriveCar.insert(car);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addCarAlt(final DriveCarAlt carAlt) {
    __db.beginTransaction();
    try {
      // A conflicting row is ignored by the OR IGNORE insert, so this call never overwrites an
      // existing entry.
      __insertionAdapterOfDriveCarAlt.insert(carAlt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateCarAlt(final DriveCarAlt carAlt) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is discarded here, so a missing row goes
      // unnoticed by the caller.
      __updateAdapterOfDriveCarAlt.handle(carAlt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it goes back for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is returned by this call but not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void replaceAll(final String keptId, final List<DriveCar> cars) {
    // Whatever the base class does in replaceAll runs inside this one transaction, so all of its
    // steps commit together or all roll back when it throws.
    __db.beginTransaction();
    try {
      super.replaceAll(keptId, cars);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllExcept(final String exceptId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllExcept.acquire();
    __db.beginTransaction();
    try {
      // A null id binds NULL, and since id != NULL is never true in SQL, no rows are deleted in
      // that case.
      if (exceptId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, exceptId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllExcept.release(_stmt);
    }
  }

  @Override
  public List<DriveCar> getAllSync() {
    // Runs on the calling thread; with no ORDER BY the rows come back in whatever order SQLite
    // returns them.
    final String _sql = "SELECT * FROM drive_car";
    // The 0 is the number of arguments to bind; this query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indices are looked up once by name before the loop, so the row layout of SELECT *
      // does not matter; a missing column throws here before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVin = _cursor.getColumnIndexOrThrow("vin");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfPlate = _cursor.getColumnIndexOrThrow("plate");
      final int _cursorIndexOfFleet = _cursor.getColumnIndexOrThrow("fleet");
      final int _cursorIndexOfFuel = _cursor.getColumnIndexOrThrow("fuel");
      final int _cursorIndexOfFuelType = _cursor.getColumnIndexOrThrow("fuelType");
      final int _cursorIndexOfBattery = _cursor.getColumnIndexOrThrow("battery");
      final int _cursorIndexOfRange = _cursor.getColumnIndexOrThrow("range");
      final int _cursorIndexOfCapacity = _cursor.getColumnIndexOrThrow("capacity");
      final int _cursorIndexOfMake = _cursor.getColumnIndexOrThrow("make");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
      final int _cursorIndexOfAvailable = _cursor.getColumnIndexOrThrow("available");
      final int _cursorIndexOfServices = _cursor.getColumnIndexOrThrow("services");
      // The list is sized to the row count up front; an empty table yields an empty list, never
      // null.
      final List<DriveCar> _result = new ArrayList<DriveCar>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveCar _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpVin;
        _tmpVin = _cursor.getString(_cursorIndexOfVin);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpPlate;
        _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
        final String _tmpFleet;
        _tmpFleet = _cursor.getString(_cursorIndexOfFleet);
        final double _tmpFuel;
        _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
        final String _tmpFuelType;
        _tmpFuelType = _cursor.getString(_cursorIndexOfFuelType);
        final Double _tmpBattery;
        // Checking isNull first keeps a NULL battery as null instead of reading it as a number.
        if (_cursor.isNull(_cursorIndexOfBattery)) {
          _tmpBattery = null;
        } else {
          _tmpBattery = _cursor.getDouble(_cursorIndexOfBattery);
        }
        final double _tmpRange;
        _tmpRange = _cursor.getDouble(_cursorIndexOfRange);
        final int _tmpCapacity;
        _tmpCapacity = _cursor.getInt(_cursorIndexOfCapacity);
        final String _tmpMake;
        _tmpMake = _cursor.getString(_cursorIndexOfMake);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final double _tmpRate;
        _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
        final boolean _tmpAvailable;
        final int _tmp;
        // Any nonzero value reads as available, so a stored 1 gives true and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfAvailable);
        _tmpAvailable = _tmp != 0;
        final List<Integer> _tmpServices;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfServices);
        // The stored text is parsed back into service ids; a NULL column passes null to the
        // converter, which decides the result.
        _tmpServices = __serviceListConverter.toServiceIdList(_tmp_1);
        // Arguments follow the DriveCar constructor order, which must stay in step with the column
        // reads above.
        _item = new DriveCar(_tmpId,_tmpVin,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpPlate,_tmpFleet,_tmpFuel,_tmpFuelType,_tmpBattery,_tmpRange,_tmpCapacity,_tmpMake,_tmpImage,_tmpType,_tmpRate,_tmpAvailable,_tmpServices);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to its pool on every path, including when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Maybe<List<DriveCar>> getAll() {
    // The query is acquired now but runs only when the Maybe is subscribed; each subscription
    // reruns it. The list is never null, so the Maybe always emits a value, possibly an empty
    // list, rather than completing empty.
    final String _sql = "SELECT * FROM drive_car";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<DriveCar>>() {
      @Override
      public List<DriveCar> call() throws Exception {
        // Executes on whatever scheduler the subscriber uses, not on the thread that called
        // getAll.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfVin = _cursor.getColumnIndexOrThrow("vin");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfPlate = _cursor.getColumnIndexOrThrow("plate");
          final int _cursorIndexOfFleet = _cursor.getColumnIndexOrThrow("fleet");
          final int _cursorIndexOfFuel = _cursor.getColumnIndexOrThrow("fuel");
          final int _cursorIndexOfFuelType = _cursor.getColumnIndexOrThrow("fuelType");
          final int _cursorIndexOfBattery = _cursor.getColumnIndexOrThrow("battery");
          final int _cursorIndexOfRange = _cursor.getColumnIndexOrThrow("range");
          final int _cursorIndexOfCapacity = _cursor.getColumnIndexOrThrow("capacity");
          final int _cursorIndexOfMake = _cursor.getColumnIndexOrThrow("make");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
          final int _cursorIndexOfAvailable = _cursor.getColumnIndexOrThrow("available");
          final int _cursorIndexOfServices = _cursor.getColumnIndexOrThrow("services");
          final List<DriveCar> _result = new ArrayList<DriveCar>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DriveCar _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpVin;
            _tmpVin = _cursor.getString(_cursorIndexOfVin);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPlate;
            _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
            final String _tmpFleet;
            _tmpFleet = _cursor.getString(_cursorIndexOfFleet);
            final double _tmpFuel;
            _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
            final String _tmpFuelType;
            _tmpFuelType = _cursor.getString(_cursorIndexOfFuelType);
            final Double _tmpBattery;
            if (_cursor.isNull(_cursorIndexOfBattery)) {
              _tmpBattery = null;
            } else {
              _tmpBattery = _cursor.getDouble(_cursorIndexOfBattery);
            }
            final double _tmpRange;
            _tmpRange = _cursor.getDouble(_cursorIndexOfRange);
            final int _tmpCapacity;
            _tmpCapacity = _cursor.getInt(_cursorIndexOfCapacity);
            final String _tmpMake;
            _tmpMake = _cursor.getString(_cursorIndexOfMake);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final double _tmpRate;
            _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
            final boolean _tmpAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAvailable);
            _tmpAvailable = _tmp != 0;
            final List<Integer> _tmpServices;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfServices);
            _tmpServices = __serviceListConverter.toServiceIdList(_tmp_1);
            _item = new DriveCar(_tmpId,_tmpVin,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpPlate,_tmpFleet,_tmpFuel,_tmpFuelType,_tmpBattery,_tmpRange,_tmpCapacity,_tmpMake,_tmpImage,_tmpType,_tmpRate,_tmpAvailable,_tmpServices);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per call, because the same query object must stay usable for
          // the next subscription.
          _cursor.close();
        }
      }

      // The pooled query is released when the callable is garbage-collected rather than after each
      // call, since every subscription reuses the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<DriveCar> getCarWithId(final long id) {
    // The id is bound when getCarWithId is called, not when the Single is subscribed.
    final String _sql = "SELECT * FROM drive_car WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Single.fromCallable(new Callable<DriveCar>() {
      @Override
      public DriveCar call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfVin = _cursor.getColumnIndexOrThrow("vin");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfPlate = _cursor.getColumnIndexOrThrow("plate");
          final int _cursorIndexOfFleet = _cursor.getColumnIndexOrThrow("fleet");
          final int _cursorIndexOfFuel = _cursor.getColumnIndexOrThrow("fuel");
          final int _cursorIndexOfFuelType = _cursor.getColumnIndexOrThrow("fuelType");
          final int _cursorIndexOfBattery = _cursor.getColumnIndexOrThrow("battery");
          final int _cursorIndexOfRange = _cursor.getColumnIndexOrThrow("range");
          final int _cursorIndexOfCapacity = _cursor.getColumnIndexOrThrow("capacity");
          final int _cursorIndexOfMake = _cursor.getColumnIndexOrThrow("make");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
          final int _cursorIndexOfAvailable = _cursor.getColumnIndexOrThrow("available");
          final int _cursorIndexOfServices = _cursor.getColumnIndexOrThrow("services");
          final DriveCar _result;
          // Only the first row is read; any further matching rows are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpVin;
            _tmpVin = _cursor.getString(_cursorIndexOfVin);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpPlate;
            _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
            final String _tmpFleet;
            _tmpFleet = _cursor.getString(_cursorIndexOfFleet);
            final double _tmpFuel;
            _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
            final String _tmpFuelType;
            _tmpFuelType = _cursor.getString(_cursorIndexOfFuelType);
            final Double _tmpBattery;
            if (_cursor.isNull(_cursorIndexOfBattery)) {
              _tmpBattery = null;
            } else {
              _tmpBattery = _cursor.getDouble(_cursorIndexOfBattery);
            }
            final double _tmpRange;
            _tmpRange = _cursor.getDouble(_cursorIndexOfRange);
            final int _tmpCapacity;
            _tmpCapacity = _cursor.getInt(_cursorIndexOfCapacity);
            final String _tmpMake;
            _tmpMake = _cursor.getString(_cursorIndexOfMake);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final double _tmpRate;
            _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
            final boolean _tmpAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAvailable);
            _tmpAvailable = _tmp != 0;
            final List<Integer> _tmpServices;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfServices);
            _tmpServices = __serviceListConverter.toServiceIdList(_tmp_1);
            _result = new DriveCar(_tmpId,_tmpVin,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpPlate,_tmpFleet,_tmpFuel,_tmpFuelType,_tmpBattery,_tmpRange,_tmpCapacity,_tmpMake,_tmpImage,_tmpType,_tmpRate,_tmpAvailable,_tmpServices);
          } else {
            _result = null;
          }
          // A missing row turns into an EmptyResultSetException, so the Single signals an error
          // instead of emitting null; for an absent id 42 the message ends with the SQL text, not
          // the id.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same lookup as getCarWithId but on the calling thread, and a missing id returns null instead
   * of raising an error.
   */
  @Override
  public DriveCar getCarSync(final long id) {
    final String _sql = "SELECT * FROM drive_car WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVin = _cursor.getColumnIndexOrThrow("vin");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfPlate = _cursor.getColumnIndexOrThrow("plate");
      final int _cursorIndexOfFleet = _cursor.getColumnIndexOrThrow("fleet");
      final int _cursorIndexOfFuel = _cursor.getColumnIndexOrThrow("fuel");
      final int _cursorIndexOfFuelType = _cursor.getColumnIndexOrThrow("fuelType");
      final int _cursorIndexOfBattery = _cursor.getColumnIndexOrThrow("battery");
      final int _cursorIndexOfRange = _cursor.getColumnIndexOrThrow("range");
      final int _cursorIndexOfCapacity = _cursor.getColumnIndexOrThrow("capacity");
      final int _cursorIndexOfMake = _cursor.getColumnIndexOrThrow("make");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
      final int _cursorIndexOfAvailable = _cursor.getColumnIndexOrThrow("available");
      final int _cursorIndexOfServices = _cursor.getColumnIndexOrThrow("services");
      final DriveCar _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpVin;
        _tmpVin = _cursor.getString(_cursorIndexOfVin);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpPlate;
        _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
        final String _tmpFleet;
        _tmpFleet = _cursor.getString(_cursorIndexOfFleet);
        final double _tmpFuel;
        _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
        final String _tmpFuelType;
        _tmpFuelType = _cursor.getString(_cursorIndexOfFuelType);
        final Double _tmpBattery;
        if (_cursor.isNull(_cursorIndexOfBattery)) {
          _tmpBattery = null;
        } else {
          _tmpBattery = _cursor.getDouble(_cursorIndexOfBattery);
        }
        final double _tmpRange;
        _tmpRange = _cursor.getDouble(_cursorIndexOfRange);
        final int _tmpCapacity;
        _tmpCapacity = _cursor.getInt(_cursorIndexOfCapacity);
        final String _tmpMake;
        _tmpMake = _cursor.getString(_cursorIndexOfMake);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final double _tmpRate;
        _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
        final boolean _tmpAvailable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAvailable);
        _tmpAvailable = _tmp != 0;
        final List<Integer> _tmpServices;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfServices);
        _tmpServices = __serviceListConverter.toServiceIdList(_tmp_1);
        _result = new DriveCar(_tmpId,_tmpVin,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpPlate,_tmpFleet,_tmpFuel,_tmpFuelType,_tmpBattery,_tmpRange,_tmpCapacity,_tmpMake,_tmpImage,_tmpType,_tmpRate,_tmpAvailable,_tmpServices);
      } else {
        _result = null;
      }
      // Callers must handle null here, which is the no-row case from the branch above.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one DriveCarAlt by id on the calling thread and returns null when no row matches.
   */
  @Override
  public DriveCarAlt getCarAltSync(final long id) {
    final String _sql = "SELECT * FROM drive_car_alt WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAvailableAt = _cursor.getColumnIndexOrThrow("availableAt");
      final DriveCarAlt _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAvailableAt;
        // availableAt is read back as the same long that addCarAlt and updateCarAlt bind.
        _tmpAvailableAt = _cursor.getLong(_cursorIndexOfAvailableAt);
        _result = new DriveCarAlt(_tmpId,_tmpAvailableAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads every DriveCarAlt row on the calling thread; an empty table gives an empty list.
   */
  @Override
  public List<DriveCarAlt> getAllCarAltSync() {
    final String _sql = "SELECT * FROM drive_car_alt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAvailableAt = _cursor.getColumnIndexOrThrow("availableAt");
      final List<DriveCarAlt> _result = new ArrayList<DriveCarAlt>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveCarAlt _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAvailableAt;
        _tmpAvailableAt = _cursor.getLong(_cursorIndexOfAvailableAt);
        _item = new DriveCarAlt(_tmpId,_tmpAvailableAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and pooled query are freed whether the loop finishes or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
