/*
 * Keeps a ride_car table of RideCar rows through Room: addAll writes a list with
 * insert-or-replace, deleteAll empties the table, and two reads return every row. Each write runs
 * in one transaction that rolls back if any step throws. getAllSync queries on the calling thread
 * and returns at once. getAll defers the same query to each subscription. Both reads pass their
 * cursor to readRideCars, so the column mapping lives in one place.
 */
package com.dorbetix.model.database.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorbetix.model.services.dorbetix.endpoints.RideCar;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for the ride_car table, in the same form as DriveDao_Impl: every write runs in its
 * own transaction, and every read maps cursor columns by name into RideCar.
 */
@SuppressWarnings("unchecked")
public final class RideDao_Impl implements RideDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRideCar;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RideDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRideCar = new EntityInsertionAdapter<RideCar>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new key, while any other id
        // replaces the row with that key. For example, id 0 inserts a new row and id 7 overwrites
        // row 7.
        return "INSERT OR REPLACE INTO `ride_car`(`id`,`latitude`,`longitude`,`plate`,`booked`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RideCar value) {
        stmt.bindLong(1, value.getId());
        stmt.bindDouble(2, value.getLatitude());
        stmt.bindDouble(3, value.getLongitude());
        if (value.getPlate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPlate());
        }
        final int _tmp;
        // booked is stored as an integer, 1 for true and 0 for false; readRideCars reads any
        // nonzero value back as true.
        _tmp = value.getBooked() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ride_car";
        return _query;
      }
    };
  }

  @Override
  public void addAll(final List<RideCar> cars) {
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure partway leaves none of this call's
      // rows; an empty list commits nothing.
      __insertionAdapterOfRideCar.insert(cars);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released after endTransaction, so the shared statement
    // is returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<RideCar> getAllSync() {
    final String _sql = "SELECT * FROM ride_car";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the calling thread and blocks it until the query finishes.
    final Cursor _cursor = __db.query(_statement);
    try {
      return readRideCars(_cursor);
    } finally {
      _cursor.close();
      // Released right after the cursor closes, since this query runs only once.
      _statement.release();
    }
  }

  /**
   * The query runs on each subscription; an empty table succeeds with an empty list.
   */
  @Override
  public Single<List<RideCar>> getAll() {
    final String _sql = "SELECT * FROM ride_car";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<RideCar>>() {
      @Override
      public List<RideCar> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          return readRideCars(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is held until the callable is garbage collected, so a new subscription can
        // run the query again.
        _statement.release();
      }
    });
  }

  private List<RideCar> readRideCars(final Cursor _cursor) {
    // Columns are found by name, so their order in the table does not matter; a missing column
    // makes getColumnIndexOrThrow throw IllegalArgumentException.
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
    final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
    final int _cursorIndexOfPlate = _cursor.getColumnIndexOrThrow("plate");
    final int _cursorIndexOfBooked = _cursor.getColumnIndexOrThrow("booked");
    final List<RideCar> _result = new ArrayList<RideCar>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final RideCar _item;
      final long _tmpId;
      _tmpId = _cursor.getLong(_cursorIndexOfId);
      final double _tmpLatitude;
      _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
      final double _tmpLongitude;
      _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
      final String _tmpPlate;
      _tmpPlate = _cursor.getString(_cursorIndexOfPlate);
      final boolean _tmpBooked;
      final int _tmp;
      _tmp = _cursor.getInt(_cursorIndexOfBooked);
      _tmpBooked = _tmp != 0;
      _item = new RideCar(_tmpId,_tmpLatitude,_tmpLongitude,_tmpPlate,_tmpBooked);
      _result.add(_item);
    }
    return _result;
  }
}
