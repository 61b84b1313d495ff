/*
 * Reads and writes region_info rows for RegionInfo through Room. The constructor builds two
 * reusable statements: an insert-or-replace that binds each RegionInfo field, and a DELETE of
 * every row. The insert turns the point list into text with the shared converter. insertRegions
 * and clearTable each wrap their statement in a transaction that commits only if no step throws.
 * getRegion binds the region number at call time but runs the SELECT later, mapping rows back
 * through the same converter.
 */
package com.dorbetix.model.database.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for the region_info table. Writes run in their own transaction, and reads map cursor
 * columns by name into RegionInfo.
 */
@SuppressWarnings("unchecked")
public final class RegionDao_Impl implements RegionDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor; its insert writes each RegionInfo it is given with the same
   * compiled statement.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRegionInfo;

  /**
   * Stores the polygon as one string column and turns it back into points when reading.
   */
  private final LatLngTypeConverter __latLngTypeConverter = new LatLngTypeConverter();

  /**
   * clearTable takes it with acquire and hands it back with release in its finally block, so the
   * compiled DELETE is reused across calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public RegionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRegionInfo = new EntityInsertionAdapter<RegionInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites an existing row with the same id instead of failing the batch on a
        // key clash.
        return "INSERT OR REPLACE INTO `region_info`(`id`,`polygon`,`region`,`restriction`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RegionInfo value) {
        // A null id is bound as NULL, so SQLite hands out a new key.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // A null result from the converter is bound as NULL rather than as a string.
        final String _tmp = __latLngTypeConverter.toString(value.getPolygon());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // region is a primitive int, so it needs no null check; getRegion filters on this column.
        stmt.bindLong(3, value.getRegion());
        if (value.getRestriction() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRestriction());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM region_info";
        return _query;
      }
    };
  }

  @Override
  public void insertRegions(final RegionInfo... region) {
    // All rows of one call share a transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the call; an empty array commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRegionInfo.insert(region);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  /**
   * The query runs when the Single is subscribed. No matching row gives an empty list, not an
   * error.
   */
  @Override
  public Single<List<RegionInfo>> getRegion(final int serviceId) {
    final String _sql = "SELECT * FROM region_info WHERE region = ?";
    // The region is bound now, so each Single keeps the serviceId it was created with.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serviceId);
    return Single.fromCallable(new Callable<List<RegionInfo>>() {
      @Override
      public List<RegionInfo> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfPolygon = _cursor.getColumnIndexOrThrow("polygon");
          final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
          final int _cursorIndexOfRestriction = _cursor.getColumnIndexOrThrow("restriction");
          // Sized to the row count; the loop then adds one RegionInfo per row in cursor order.
          final List<RegionInfo> _result = new ArrayList<RegionInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RegionInfo _item;
            final Integer _tmpId;
            // A NULL id stays null instead of becoming 0, which matches how bind writes a null id.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final List<LatLng> _tmpPolygon;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPolygon);
            _tmpPolygon = __latLngTypeConverter.toLatLng(_tmp);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpRestriction;
            _tmpRestriction = _cursor.getString(_cursorIndexOfRestriction);
            _item = new RegionInfo(_tmpId,_tmpPolygon,_tmpRegion,_tmpRestriction);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if getColumnIndexOrThrow throws for a missing column.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage collected, which lets
        // each subscription run it again.
        _statement.release();
      }
    });
  }
}
