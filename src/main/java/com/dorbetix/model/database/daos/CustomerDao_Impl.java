/*
 * Persists drive and ride history rows and their receipts in SQLite through Room and reads them
 * back as RxJava Singles. Every insert uses INSERT OR REPLACE inside its own transaction. On a
 * conflicting key the new row overwrites the stored one, and a list is written all or nothing.
 * History reads go through two shared mappers. They either list a whole table ordered by
 * server_date or pick rows by tripId through an IN list built by __inQuery. Receipt reads fetch
 * one row by id and fail instead of emitting when none is found.
 */
package com.dorbetix.model.database.daos;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorbetix.model.services.dorbetix.endpoints.Location;
import com.dorbetix.model.services.dorbetix.endpoints.LocationConverter;
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDisplay;
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDisplayConverter;

import io.reactivex.Single;

import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for the trip history and receipt tables: drive_history, ride_history, drive_receipt
 * and ride_receipt. Locations and payment lines are stored as JSON text through their converters.
 * The bind order in each adapter must match the column list in its SQL text.
 */
@SuppressWarnings("unchecked")
public final class CustomerDao_Impl implements CustomerDao {
  /**
   * Database that every adapter and query here uses; it also opens and ends the transactions
   * around writes.
   */
  private final RoomDatabase __db;

  /**
   * Both history adapters bind through __bindHistory, so their column lists must stay in the same
   * order.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDriveHistoryData;

  private final EntityInsertionAdapter __insertionAdapterOfRideHistoryData;

  /**
   * The two receipt tables differ: the drive row stores payment lines as JSON, while the ride row
   * stores driver and fare columns instead.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDriveReceipt;

  private final EntityInsertionAdapter __insertionAdapterOfRideReceipt;

  /**
   * One converter instance serves every write and read of startLocation and endLocation.
   */
  private final LocationConverter __locationConverter = new LocationConverter();

  /**
   * Used only by drive_receipt, the one table with a paymentDetails column.
   */
  private final PaymentDisplayConverter __paymentDisplayConverter = new PaymentDisplayConverter();

  /**
   * Clears drive_history only; drive_receipt rows stay.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDrive;

  /**
   * Clears ride_history only; ride_receipt rows stay.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRide;

  public CustomerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriveHistoryData = new EntityInsertionAdapter<DriveHistoryData>(__db) {
      @Override
      public String createQuery() {
        // A null id is bound as NULL, so SQLite generates the key.
        return "INSERT OR REPLACE INTO `drive_history`(`id`,`tripId`,`type`,`server_date`,`display_date`,`display_time`,`date_group`,`cost`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveHistoryData value) {
        // Drive and ride rows carry the same eight fields, so one helper binds both.
        __bindHistory(stmt, value.getId(), value.getTripId(), value.getType(), value.getServer_date(),
            value.getDisplay_date(), value.getDisplay_time(), value.getDate_group(), value.getCost());
      }
    };
    this.__insertionAdapterOfRideHistoryData = new EntityInsertionAdapter<RideHistoryData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ride_history`(`id`,`tripId`,`type`,`server_date`,`display_date`,`display_time`,`date_group`,`cost`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RideHistoryData value) {
        __bindHistory(stmt, value.getId(), value.getTripId(), value.getType(), value.getServer_date(),
            value.getDisplay_date(), value.getDisplay_time(), value.getDate_group(), value.getCost());
      }
    };
    this.__insertionAdapterOfDriveReceipt = new EntityInsertionAdapter<DriveReceipt>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `drive_receipt`(`id`,`startTime`,`endTime`,`startLocation`,`endLocation`,`carImage`,`carModel`,`carPlate`,`paymentDetails`,`total`,`cc`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveReceipt value) {
        // Positions 1 to 11 follow the column list above; the id is bound as text.
        __bindString(stmt, 1, value.getId());
        __bindString(stmt, 2, value.getStartTime());
        __bindString(stmt, 3, value.getEndTime());
        // Locations are turned into text with the shared converter before binding; a null
        // converter result is bound as NULL through __bindString.
        __bindString(stmt, 4, __locationConverter.toString(value.getStartLocation()));
        __bindString(stmt, 5, __locationConverter.toString(value.getEndLocation()));
        __bindString(stmt, 6, value.getCarImage());
        __bindString(stmt, 7, value.getCarModel());
        __bindString(stmt, 8, value.getCarPlate());
        __bindString(stmt, 9, __paymentDisplayConverter.toString(value.getPaymentDetails()));
        // total goes straight to bindDouble, so it is never stored as NULL.
        stmt.bindDouble(10, value.getTotal());
        __bindString(stmt, 11, value.getCc());
      }
    };
    this.__insertionAdapterOfRideReceipt = new EntityInsertionAdapter<RideReceipt>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ride_receipt`(`id`,`startTime`,`endTime`,`startLocation`,`endLocation`,`carImage`,`carModel`,`carPlate`,`driverImage`,`driverName`,`fare`,`total`,`cc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RideReceipt value) {
        // Positions 1 to 13 follow this adapter's column list. driverImage and driverName sit at 9
        // and 10, where the drive receipt has paymentDetails.
        __bindString(stmt, 1, value.getId());
        __bindString(stmt, 2, value.getStartTime());
        __bindString(stmt, 3, value.getEndTime());
        __bindString(stmt, 4, __locationConverter.toString(value.getStartLocation()));
        __bindString(stmt, 5, __locationConverter.toString(value.getEndLocation()));
        __bindString(stmt, 6, value.getCarImage());
        __bindString(stmt, 7, value.getCarModel());
        __bindString(stmt, 8, value.getCarPlate());
        __bindString(stmt, 9, value.getDriverImage());
        __bindString(stmt, 10, value.getDriverName());
        // fare and total are bound as plain doubles; RideReceiptCarMapper sets both to 0.0 when
        // the trip has no payment.
        stmt.bindDouble(11, value.getFare());
        stmt.bindDouble(12, value.getTotal());
        __bindString(stmt, 13, value.getCc());
      }
    };
    this.__preparedStmtOfDeleteAllDrive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM drive_history";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllRide = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ride_history";
        return _query;
      }
    };
  }

  @Override
  public void addAllDrive(final List<DriveHistoryData> trip) {
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction. If any row throws, none of them stay, and an
      // empty list commits with no change.
      __insertionAdapterOfDriveHistoryData.insert(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAllRide(final List<RideHistoryData> trip) {
    __db.beginTransaction();
    try {
      // RideHistoryMapper calls this with the dropped-off rows it has just built.
      __insertionAdapterOfRideHistoryData.insert(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDriveReceipts(final List<DriveReceipt> receipts) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDriveReceipt.insert(receipts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertRideReceipts(final List<RideReceipt> receipts) {
    __db.beginTransaction();
    try {
      // RideReceiptCarMapper calls this with one receipt and RideHistoryMapper with a batch;
      // either way, the batch commits together.
      __insertionAdapterOfRideReceipt.insert(receipts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllDrive() {
    // The statement is released in the finally after the transaction ends, so it returns for reuse
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDrive.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDrive.release(_stmt);
    }
  }

  @Override
  public void deleteAllRide() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRide.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRide.release(_stmt);
    }
  }

  @Override
  public Single<List<DriveHistoryData>> getAllDrive() {
    // server_date is stored as text, so rows come back in string order, which is date order only
    // when the stored text sorts that way.
    final String _sql = "SELECT * FROM drive_history ORDER BY server_date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The statement is handed to the shared mapper, which runs it on each subscription.
    return __driveHistory(_statement);
  }

  @Override
  public Single<List<RideHistoryData>> getAllRide() {
    final String _sql = "SELECT * FROM ride_history ORDER BY server_date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __rideHistory(_statement);
  }

  @Override
  public Single<List<DriveHistoryData>> getMatchingDrive(final String[] ids) {
    // Matches on tripId, not on the row id. For example, ids t1 and t2 build SELECT * FROM
    // drive_history WHERE tripId IN(?,?). There is no ORDER BY, so the row order is whatever
    // SQLite returns.
    return __driveHistory(__inQuery("SELECT * FROM drive_history WHERE tripId IN(", ids));
  }

  @Override
  public Single<List<RideHistoryData>> getMatchingRide(final String[] ids) {
    // Does the same lookup as getMatchingDrive against ride_history; the space before the
    // parenthesis in this prefix does not change the SQL.
    return __rideHistory(__inQuery("SELECT * FROM ride_history WHERE tripId IN (", ids));
  }

  /**
   * The Single succeeds with the receipt or fails with EmptyResultSetException when no row has
   * this id.
   */
  @Override
  public Single<DriveReceipt> getDriveReceipt(final String id) {
    // IN (?) with one placeholder compares the single id. A null id binds NULL and matches no row,
    // so the Single fails.
    final String _sql = "SELECT * FROM drive_receipt WHERE id IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return Single.fromCallable(new Callable<DriveReceipt>() {
      @Override
      public DriveReceipt call() throws Exception {
        // The query runs on each subscription, on the subscriber's thread.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name; a missing column throws
          // IllegalArgumentException before the row is read.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfStartLocation = _cursor.getColumnIndexOrThrow("startLocation");
          final int _cursorIndexOfEndLocation = _cursor.getColumnIndexOrThrow("endLocation");
          final int _cursorIndexOfCarImage = _cursor.getColumnIndexOrThrow("carImage");
          final int _cursorIndexOfCarModel = _cursor.getColumnIndexOrThrow("carModel");
          final int _cursorIndexOfCarPlate = _cursor.getColumnIndexOrThrow("carPlate");
          final int _cursorIndexOfPaymentDetails = _cursor.getColumnIndexOrThrow("paymentDetails");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
          final DriveReceipt _result;
          // Only the first row is read; any further rows with this id are ignored.
          if(_cursor.moveToFirst()) {
            final Location _tmpStartLocation;
            // Stored JSON text is turned back into objects with the same converters the insert
            // used.
            _tmpStartLocation = __locationConverter.toLocation(_cursor.getString(_cursorIndexOfStartLocation));
            final Location _tmpEndLocation;
            _tmpEndLocation = __locationConverter.toLocation(_cursor.getString(_cursorIndexOfEndLocation));
            final List<PaymentDisplay> _tmpPaymentDetails;
            _tmpPaymentDetails = __paymentDisplayConverter.toPaymentDisplay(_cursor.getString(_cursorIndexOfPaymentDetails));
            _result = new DriveReceipt(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfStartTime),_cursor.getString(_cursorIndexOfEndTime),_tmpStartLocation,_tmpEndLocation,_cursor.getString(_cursorIndexOfCarImage),_cursor.getString(_cursorIndexOfCarModel),_cursor.getString(_cursorIndexOfCarPlate),_tmpPaymentDetails,_cursor.getDouble(_cursorIndexOfTotal),_cursor.getString(_cursorIndexOfCc));
          } else {
            _result = null;
          }
          // An empty result makes the Single fail with EmptyResultSetException, whose message
          // carries the SQL text.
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
        // The pooled statement is returned once the callable is garbage collected, so repeated
        // subscriptions keep the bound id.
        _statement.release();
      }
    });
  }

  /**
   * Fails with EmptyResultSetException when no row has this id, like getDriveReceipt.
   */
  @Override
  public Single<RideReceipt> getRideReceipt(final String id) {
    // Does the same lookup as getDriveReceipt, against ride_receipt.
    final String _sql = "SELECT * FROM ride_receipt WHERE id IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return Single.fromCallable(new Callable<RideReceipt>() {
      @Override
      public RideReceipt call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
          final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
          final int _cursorIndexOfStartLocation = _cursor.getColumnIndexOrThrow("startLocation");
          final int _cursorIndexOfEndLocation = _cursor.getColumnIndexOrThrow("endLocation");
          final int _cursorIndexOfCarImage = _cursor.getColumnIndexOrThrow("carImage");
          final int _cursorIndexOfCarModel = _cursor.getColumnIndexOrThrow("carModel");
          final int _cursorIndexOfCarPlate = _cursor.getColumnIndexOrThrow("carPlate");
          final int _cursorIndexOfDriverImage = _cursor.getColumnIndexOrThrow("driverImage");
          final int _cursorIndexOfDriverName = _cursor.getColumnIndexOrThrow("driverName");
          final int _cursorIndexOfFare = _cursor.getColumnIndexOrThrow("fare");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
          final RideReceipt _result;
          // No payment converter is needed here, because the ride receipt keeps fare and total as
          // plain columns.
          if(_cursor.moveToFirst()) {
            final Location _tmpStartLocation;
            _tmpStartLocation = __locationConverter.toLocation(_cursor.getString(_cursorIndexOfStartLocation));
            final Location _tmpEndLocation;
            _tmpEndLocation = __locationConverter.toLocation(_cursor.getString(_cursorIndexOfEndLocation));
            _result = new RideReceipt(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfStartTime),_cursor.getString(_cursorIndexOfEndTime),_tmpStartLocation,_tmpEndLocation,_cursor.getString(_cursorIndexOfCarImage),_cursor.getString(_cursorIndexOfCarModel),_cursor.getString(_cursorIndexOfCarPlate),_cursor.getString(_cursorIndexOfDriverImage),_cursor.getString(_cursorIndexOfDriverName),_cursor.getDouble(_cursorIndexOfFare),_cursor.getDouble(_cursorIndexOfTotal),_cursor.getString(_cursorIndexOfCc));
          } else {
            _result = null;
          }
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
   * One placeholder per id is written into the IN list, so the SQL text depends on the array's
   * length; an empty array matches no row.
   */
  private RoomSQLiteQuery __inQuery(final String _prefix, final String[] ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(_prefix);
    // A null ids array throws here, before any SQL is built.
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // For example, three ids give text ending in IN(?,?,?) and a statement acquired for three
    // arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound from position 1 in array order, one per placeholder.
    for (String _item : ids) {
      if (_item == null) {
        // A null id binds NULL, which matches no tripId under IN.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return _statement;
  }

  /**
   * The query runs on each subscription; an empty table gives an empty list, never an error.
   */
  private Single<List<DriveHistoryData>> __driveHistory(final RoomSQLiteQuery _statement) {
    return Single.fromCallable(new Callable<List<DriveHistoryData>>() {
      @Override
      public List<DriveHistoryData> call() throws Exception {
        // Column positions are looked up by name once per cursor; a missing column throws
        // IllegalArgumentException before any row is read.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTripId = _cursor.getColumnIndexOrThrow("tripId");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfServerDate = _cursor.getColumnIndexOrThrow("server_date");
          final int _cursorIndexOfDisplayDate = _cursor.getColumnIndexOrThrow("display_date");
          final int _cursorIndexOfDisplayTime = _cursor.getColumnIndexOrThrow("display_time");
          final int _cursorIndexOfDateGroup = _cursor.getColumnIndexOrThrow("date_group");
          final int _cursorIndexOfCost = _cursor.getColumnIndexOrThrow("cost");
          // getCount only sizes the list in advance; rows are added as moveToNext walks the
          // cursor.
          final List<DriveHistoryData> _result = new ArrayList<DriveHistoryData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _tmpId;
            // id is nullable, so a NULL id is kept as null instead of being read as a number.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            _result.add(new DriveHistoryData(_tmpId,_cursor.getString(_cursorIndexOfTripId),_cursor.getString(_cursorIndexOfType),_cursor.getString(_cursorIndexOfServerDate),_cursor.getString(_cursorIndexOfDisplayDate),_cursor.getString(_cursorIndexOfDisplayTime),_cursor.getString(_cursorIndexOfDateGroup),_cursor.getString(_cursorIndexOfCost)));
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
   * This is the ride counterpart of __driveHistory. It reads the same eight columns into
   * RideHistoryData, runs on each subscription, and gives an empty list for an empty table.
   */
  private Single<List<RideHistoryData>> __rideHistory(final RoomSQLiteQuery _statement) {
    return Single.fromCallable(new Callable<List<RideHistoryData>>() {
      @Override
      public List<RideHistoryData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTripId = _cursor.getColumnIndexOrThrow("tripId");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfServerDate = _cursor.getColumnIndexOrThrow("server_date");
          final int _cursorIndexOfDisplayDate = _cursor.getColumnIndexOrThrow("display_date");
          final int _cursorIndexOfDisplayTime = _cursor.getColumnIndexOrThrow("display_time");
          final int _cursorIndexOfDateGroup = _cursor.getColumnIndexOrThrow("date_group");
          final int _cursorIndexOfCost = _cursor.getColumnIndexOrThrow("cost");
          final List<RideHistoryData> _result = new ArrayList<RideHistoryData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            _result.add(new RideHistoryData(_tmpId,_cursor.getString(_cursorIndexOfTripId),_cursor.getString(_cursorIndexOfType),_cursor.getString(_cursorIndexOfServerDate),_cursor.getString(_cursorIndexOfDisplayDate),_cursor.getString(_cursorIndexOfDisplayTime),_cursor.getString(_cursorIndexOfDateGroup),_cursor.getString(_cursorIndexOfCost)));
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
   * Binds the eight history columns at fixed positions 1 to 8, the order both history INSERT
   * statements list them in. Changing either column list means changing this helper too.
   */
  private static void __bindHistory(SupportSQLiteStatement stmt, Long id, String tripId, String type,
      String serverDate, String displayDate, String displayTime, String dateGroup, String cost) {
    if (id == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, id);
    }
    // The remaining seven fields are nullable text, so each goes through __bindString.
    __bindString(stmt, 2, tripId);
    __bindString(stmt, 3, type);
    __bindString(stmt, 4, serverDate);
    __bindString(stmt, 5, displayDate);
    __bindString(stmt, 6, displayTime);
    __bindString(stmt, 7, dateGroup);
    __bindString(stmt, 8, cost);
  }

  /**
   * A null value is bound as NULL instead of being passed to bindString.
   */
  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }
}
