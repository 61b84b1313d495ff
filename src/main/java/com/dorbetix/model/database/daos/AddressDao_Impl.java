/*
 * Stores saved and recent addresses in SQLite through Room and reads them back as Address objects.
 * Every public write opens its own transaction, which commits only when the work finishes without
 * throwing. A written row replaces any stored row with a conflicting key. Pickup and Destination
 * rows are cleared together. Local rows are trimmed to the five newest ids, the same five that
 * getLocalAddresses reads. Reads return a Maybe or Single that queries on subscription, or a plain
 * value from getAddressByTypeSync, and all of them build objects through one cursor mapper.
 */
package com.dorbetix.model.database.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorbetix.model.business.RouteDetails;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for the address table. Every row maps by column name into Address; lat and lng may
 * be NULL and stay null. The two @Transaction methods run the DAO's own code inside one
 * transaction.
 */
@SuppressWarnings("unchecked")
public final class AddressDao_Impl extends AddressDao {
  /**
   * Database that every adapter and query in this class runs against; it also opens and ends the
   * transactions.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for each insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAddress;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAddress;

  /**
   * Each SharedSQLiteStatement compiles its fixed SQL once and hands it out through acquire. A
   * release must follow, so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRouteDetails;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAddressByType;

  private final SharedSQLiteStatement __preparedStmtOfRemoveExcessLocalAddresses;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAddresses;

  public AddressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAddress = new EntityInsertionAdapter<Address>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite generates the key for new addresses.
        return "INSERT OR REPLACE INTO `address`(`id`,`name`,`address`,`lat`,`lng`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Address value) {
        // Positions 1 to 6 must follow the column list in createQuery; swapping two would store
        // values in the wrong columns.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAddress());
        }
        // lat and lng are nullable Doubles, so a missing coordinate is stored as NULL rather than
        // as a number.
        if (value.getLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLng());
        }
        if (value.getType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getType());
        }
      }
    };
    this.__deletionAdapterOfAddress = new EntityDeletionOrUpdateAdapter<Address>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `address` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Address value) {
        // Only the id is bound, so the other fields of the passed Address are ignored when
        // matching.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteRouteDetails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes both route endpoints in one statement and leaves rows of any other type
        // untouched.
        final String _query = "DELETE FROM address WHERE type in ('Pickup', 'Destination')";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAddressByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Because the comparison uses =, a null type never matches, and passing null deletes
        // nothing.
        final String _query = "DELETE FROM address WHERE type = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveExcessLocalAddresses = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the five Local rows with the highest ids and deletes the rest of that type. For
        // example, Local ids 1 to 7 leave 3 to 7. With five or fewer Local rows nothing is
        // deleted, and other types are never touched.
        final String _query = "DELETE FROM address WHERE type = 'Local' AND id NOT IN (SELECT id FROM address WHERE type = 'Local' ORDER BY id DESC LIMIT 5)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAddresses = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every address of every type.
        final String _query = "DELETE FROM address";
        return _query;
      }
    };
  }

  @Override
  public long insertAddress(final Address address) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite reports for the written row.
      long _result = __insertionAdapterOfAddress.insertAndReturnId(address);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAddress(final Address address) {
    __db.beginTransaction();
    try {
      // Deletes the row whose id matches; when no row matches, nothing is deleted and no error is
      // raised.
      __deletionAdapterOfAddress.handle(address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertRouteDetails(final RouteDetails routeDetails) {
    __db.beginTransaction();
    try {
      // The inherited method's writes share this transaction, so an exception from any of them
      // rolls all of them back.
      super.insertRouteDetails(routeDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLocalAddress(final Address address) {
    __db.beginTransaction();
    try {
      // Wrapped the same way as insertRouteDetails, so the inherited code commits as a whole or
      // not at all.
      super.insertLocalAddress(address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRouteDetails() {
    // The statement is acquired before the transaction and released in the finally after it ends,
    // so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRouteDetails.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRouteDetails.release(_stmt);
    }
  }

  @Override
  public void deleteAddressByType(final String type) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAddressByType.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (type == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, type);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAddressByType.release(_stmt);
    }
  }

  @Override
  public void removeExcessLocalAddresses() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveExcessLocalAddresses.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveExcessLocalAddresses.release(_stmt);
    }
  }

  @Override
  public void deleteAllAddresses() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAddresses.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllAddresses.release(_stmt);
    }
  }

  /**
   * Completes empty when no row has this type: a null from the callable ends the Maybe with no
   * value.
   */
  @Override
  public Maybe<Address> getAddressByType(final String type) {
    // LIMIT 1 has no ORDER BY, so if several rows share the type, the query does not fix which one
    // comes back.
    final String _sql = "SELECT * FROM address WHERE type = ? LIMIT 1";
    // The argument is bound once, here; every subscription reruns the query with this same value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // fromCallable defers the query to subscription, so it runs on the subscriber's thread rather
    // than the caller's.
    return Maybe.fromCallable(new Callable<Address>() {
      @Override
      public Address call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          return __firstAddress(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is returned only when the callable is garbage collected, so it
        // stays bound for repeated subscriptions.
        _statement.release();
      }
    });
  }

  /**
   * One placeholder per type is written into the IN list, so the SQL text depends on the array's
   * length.
   */
  @Override
  public Maybe<List<Address>> getAddressByTypes(final String[] types) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM address WHERE type IN(");
    // A null types array throws here, before any query is built.
    final int _inputSize = types.length;
    // For example, two types give SELECT * FROM address WHERE type IN(?,?), with the types bound
    // at positions 1 and 2 in array order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : types) {
      // A null element binds NULL, which matches no row under IN.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The callable always returns a list, possibly empty, so this Maybe emits a value rather than
    // completing empty.
    return Maybe.fromCallable(new Callable<List<Address>>() {
      @Override
      public List<Address> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          return __allAddresses(_cursor);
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

  @Override
  public Single<List<Address>> getLocalAddresses() {
    // Reads the newest five Local rows by id, the same five that removeExcessLocalAddresses keeps.
    final String _sql = "SELECT * FROM address WHERE type = 'Local' ORDER BY id DESC LIMIT 5";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Address>>() {
      @Override
      public List<Address> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          return __allAddresses(_cursor);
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
   * Returns null when no row has this type.
   */
  @Override
  public Address getAddressByTypeSync(final String type) {
    final String _sql = "SELECT * FROM address WHERE type = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // Runs at once on the caller's thread, unlike the Maybe versions, and the statement is
    // released as soon as the cursor closes.
    final Cursor _cursor = __db.query(_statement);
    try {
      return __firstAddress(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private Address __firstAddress(final Cursor _cursor) {
    final List<Address> _rows = __allAddresses(_cursor);
    // Every row is mapped first and then the first is taken; with the LIMIT 1 queries, that list
    // holds at most one element.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  private List<Address> __allAddresses(final Cursor _cursor) {
    // Column positions are looked up by name once per cursor; a missing column throws
    // IllegalArgumentException before any row is read.
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
    final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
    final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
    final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
    // getCount only sizes the list in advance; rows are added as moveToNext walks forward from
    // before the first row.
    final List<Address> _result = new ArrayList<Address>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final Address _item;
      final long _tmpId;
      _tmpId = _cursor.getLong(_cursorIndexOfId);
      final String _tmpName;
      _tmpName = _cursor.getString(_cursorIndexOfName);
      final String _tmpAddress;
      _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
      final Double _tmpLat;
      // isNull is checked first, so a NULL coordinate becomes null rather than a number.
      if (_cursor.isNull(_cursorIndexOfLat)) {
        _tmpLat = null;
      } else {
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
      }
      final Double _tmpLng;
      if (_cursor.isNull(_cursorIndexOfLng)) {
        _tmpLng = null;
      } else {
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
      }
      final String _tmpType;
      _tmpType = _cursor.getString(_cursorIndexOfType);
      _item = new Address(_tmpId,_tmpName,_tmpAddress,_tmpLat,_tmpLng,_tmpType);
      _result.add(_item);
    }
    return _result;
  }
}
