/*
 * Stores, reads and deletes VPNLog rows in the vpn_logs table of a RoomDatabase. The constructor
 * builds one insertion adapter, one deletion adapter and two shared statements, all tied to the
 * same database. Each write method runs inside a begin, set-successful, end transaction, so an
 * exception thrown before the set-successful call rolls the write back. Dates pass through
 * DateConverter: they are written as a long or SQL NULL, and read back from the same column.
 * getAll reads every row, in ascending uid order, into new VPNLog objects.
 */
package com.talsatra.vpn.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talsatra.vpn.models.entities.VPNLog;
import com.talsatra.vpn.models.entities.converter.DateConverter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VPNLogDao_Impl implements VPNLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VPNLog> __insertionAdapterOfVPNLog;

  private final EntityDeletionOrUpdateAdapter<VPNLog> __deletionAdapterOfVPNLog;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public VPNLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVPNLog = new EntityInsertionAdapter<VPNLog>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so SQLite assigns a fresh row id, while any
        // other uid replaces the row with that id because of OR REPLACE; for example uid 0 adds a
        // row, but uid 5 overwrites row 5.
        return "INSERT OR REPLACE INTO `vpn_logs` (`uid`,`level`,`message`,`date`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VPNLog value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.level);
        if (value.message == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.message);
        }
        // A null result from the converter binds SQL NULL to column 4 instead of a number.
        final Long _tmp = DateConverter.fromDate(value.date);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__deletionAdapterOfVPNLog = new EntityDeletionOrUpdateAdapter<VPNLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `vpn_logs` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VPNLog value) {
        // Only uid identifies the row to delete; the log's other fields play no part.
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM vpn_logs";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound value is compared with the long stored by DateConverter, and rows whose date
        // is NULL never match because NULL < ? is not true in SQL.
        return "DELETE FROM vpn_logs WHERE date < ?";
      }
    };
  }

  @Override
  public void insert(VPNLog log) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVPNLog.insert(log);
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is rolled back when setTransactionSuccessful was not
      // reached.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VPNLog log) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfVPNLog.handle(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, which must be released in the finally block
    // so later calls can reuse it.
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
  public void delete(long date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // The cutoff is strict: with a cutoff of 1000, a row dated 999 is deleted and a row dated 1000
    // is kept.
    _stmt.bindLong(1, date);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<VPNLog> getAll() {
    final String _sql = "SELECT * FROM vpn_logs ORDER BY uid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and the lookup throws if the
      // table lacks a column.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      // Sized to the row count up front.
      final List<VPNLog> _result = new ArrayList<VPNLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VPNLog _item = new VPNLog();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.level = _cursor.getInt(_cursorIndexOfLevel);
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _item.message = null;
        } else {
          _item.message = _cursor.getString(_cursorIndexOfMessage);
        }
        final Long _tmp;
        // A NULL date column yields a null Long, which is passed to DateConverter.toDate as it is.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.date = DateConverter.toDate(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
