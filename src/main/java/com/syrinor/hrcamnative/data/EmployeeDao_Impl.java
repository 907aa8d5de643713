/*
 * Stores and reads employee rows in the SQLite table employees through Room, turning each row into
 * an EmployeeEntity and back. Writes run as suspending calls, each inside its own transaction:
 * upsert, the two face-descriptor updates and delete. One-shot reads run as suspending queries,
 * while the three observe methods return Flows that re-run their query whenever the employees
 * table changes. Every read decodes the same twenty columns the same way, and one Converters
 * instance encodes the two float-vector columns to blobs on insert and decodes them on every read.
 * The two face-descriptor updates keep each row in one of two states: a stored descriptor with
 * cleared failure fields, or no descriptor with a recorded failure.
 */
package com.syrinor.hrcamnative.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements EmployeeDao over a single RoomDatabase. Every field is final and set during
 * construction. The only pieces reused across calls are the insertion adapter and the three shared
 * statements, and each method acquires and releases those around its own work. Reads acquire a
 * fresh pooled query object per call, except the observe methods, which hold one for the life of
 * their Flow.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EmployeeDao_Impl implements EmployeeDao {
  // The database that every method runs against. Write methods open and close transactions on it
  // directly, and the Flow-returning methods register the employees table with it so that later
  // writes re-trigger their queries.
  private final RoomDatabase __db;

  // Builds the twenty-column INSERT OR REPLACE statement and binds one EmployeeEntity into it.
  // Only upsert uses it, so a change to the entity's columns must be reflected here and in every
  // read mapping below.
  private final EntityInsertionAdapter<EmployeeEntity> __insertionAdapterOfEmployeeEntity;

  // A single converter instance shared by the insert binding and by every read. It encodes the
  // embedding and face descriptor arrays into blobs and decodes them back. Because one object does
  // both directions, a row written by upsert decodes with the same rules it was encoded with.
  private final Converters __converters = new Converters();

  // Reusable UPDATE that stores a new face descriptor and its two versions, and resets the
  // descriptor failure fields. Used only by saveFaceApiDescriptor.
  private final SharedSQLiteStatement __preparedStmtOfSaveFaceApiDescriptor;

  // Reusable UPDATE that drops the face descriptor and records a failure time, reason and
  // incremented count. Used only by markFaceApiDescriptorFailure.
  private final SharedSQLiteStatement __preparedStmtOfMarkFaceApiDescriptorFailure;

  // Reusable DELETE keyed on id, used only by deleteById.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Creates the insertion adapter and the three shared statements once, all bound to the given
  // database. No query runs here; each object only supplies its SQL and binding logic for later
  // calls.
  public EmployeeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter pairs the SQL from createQuery with the bind method below. Placeholder n in the
    // SQL receives the value bound at index n.
    this.__insertionAdapterOfEmployeeEntity = new EntityInsertionAdapter<EmployeeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column list and placeholders both hold twenty entries, in the same order as the bind
        // indices below. Under SQLite's OR REPLACE, a row that conflicts on a uniqueness
        // constraint is deleted and the new row inserted, so every column takes the entity's
        // value, including the failure counters. For example, a stored row with
        // faceApiDescriptorFailureCount 4 ends with whatever count the entity carries, not 4.
        // Adding a column means changing the list, the placeholder count and the bind indices
        // together.
        return "INSERT OR REPLACE INTO `employees` (`id`,`siteId`,`name`,`photoVersion`,`updatedAt`,`status`,`remotePhoto`,`localPhotoPath`,`embedding`,`embeddingSourceVersion`,`embeddingPolicyVersion`,`embeddingFailedAt`,`embeddingFailureCount`,`embeddingFailureReason`,`faceApiDescriptor`,`faceApiDescriptorSourceVersion`,`faceApiDescriptorPolicyVersion`,`faceApiDescriptorFailedAt`,`faceApiDescriptorFailureCount`,`faceApiDescriptorFailureReason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity's fields by position. Index 1 is id, index 9 is the embedding blob, index
      // 15 is the face descriptor blob, and index 20 is the descriptor failure reason, matching
      // the column order of the INSERT.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmployeeEntity entity) {
        // id, siteId, name and photoVersion are bound without a null check, so the entity is
        // expected to always carry them. siteId and photoVersion go through bindLong, which widens
        // their int values.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getSiteId());
        statement.bindString(3, entity.getName());
        statement.bindLong(4, entity.getPhotoVersion());
        // Text fields that may be absent follow the same pattern: a null getter result stores SQL
        // NULL, and otherwise the string is stored. The readers reverse this with isNull checks,
        // so null survives a round trip unchanged.
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUpdatedAt());
        }
        // status is bound as a plain number with no null branch, and the readers map it back with
        // getInt.
        statement.bindLong(6, entity.getStatus());
        if (entity.getRemotePhoto() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRemotePhoto());
        }
        if (entity.getLocalPhotoPath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLocalPhotoPath());
        }
        // The embedding array is first turned into bytes by the shared converter. If the converter
        // yields null, the column is stored as NULL. That NULL is what makes getEnrolled and
        // observeEnrolled skip the row.
        final byte[] _tmp = __converters.fromFloatArray(entity.getEmbedding());
        if (_tmp == null) {
          statement.bindNull(9);
        } else {
          statement.bindBlob(9, _tmp);
        }
        // The embedding source version is a boxed Integer, so null is kept as NULL rather than
        // collapsing to zero. The readers restore it as null by checking isNull before getInt.
        if (entity.getEmbeddingSourceVersion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getEmbeddingSourceVersion());
        }
        // Unlike the source version, the embedding policy version is primitive and always bound.
        // The column therefore holds a number even when no embedding is stored. The enrolled
        // queries compare this number against the requested policy version.
        statement.bindLong(11, entity.getEmbeddingPolicyVersion());
        // The failure timestamp is a boxed Long. NULL means no failure is recorded, and any other
        // value is stored as a long and read back with getLong.
        if (entity.getEmbeddingFailedAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getEmbeddingFailedAt());
        }
        // The failure count is always bound as a number, so readers can use getInt without a null
        // branch.
        statement.bindLong(13, entity.getEmbeddingFailureCount());
        if (entity.getEmbeddingFailureReason() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getEmbeddingFailureReason());
        }
        // The face descriptor goes through the same converter as the embedding. A null result
        // stores NULL, which keeps the row out of observeFaceApiEnrolled.
        final byte[] _tmp_1 = __converters.fromFloatArray(entity.getFaceApiDescriptor());
        if (_tmp_1 == null) {
          statement.bindNull(15);
        } else {
          statement.bindBlob(15, _tmp_1);
        }
        // The descriptor source version mirrors the embedding source version: boxed, nullable and
        // stored as NULL when absent.
        if (entity.getFaceApiDescriptorSourceVersion() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getFaceApiDescriptorSourceVersion());
        }
        // The descriptor policy version and, just below, its failure count are primitives bound
        // directly. markFaceApiDescriptorFailure later writes them back as 0 and count + 1.
        statement.bindLong(17, entity.getFaceApiDescriptorPolicyVersion());
        // The descriptor failure time is nullable and stored as NULL until a failure is written,
        // either here or by markFaceApiDescriptorFailure.
        if (entity.getFaceApiDescriptorFailedAt() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getFaceApiDescriptorFailedAt());
        }
        statement.bindLong(19, entity.getFaceApiDescriptorFailureCount());
        // The last placeholder, index 20, takes the failure reason. A null reason stores NULL.
        if (entity.getFaceApiDescriptorFailureReason() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getFaceApiDescriptorFailureReason());
        }
      }
    };
    // Placeholders in order are descriptor bytes, source version, policy version, then id. The
    // statement also clears the failure fields. For example, a row with
    // faceApiDescriptorFailureCount 3 and a stored reason ends with count 0, reason NULL and
    // failedAt NULL once a descriptor is saved. A later failure therefore counts up from zero
    // again.
    this.__preparedStmtOfSaveFaceApiDescriptor = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE employees SET\n"
                + "            faceApiDescriptor = ?,\n"
                + "            faceApiDescriptorSourceVersion = ?,\n"
                + "            faceApiDescriptorPolicyVersion = ?,\n"
                + "            faceApiDescriptorFailedAt = NULL,\n"
                + "            faceApiDescriptorFailureCount = 0,\n"
                + "            faceApiDescriptorFailureReason = NULL\n"
                + "            WHERE id = ?";
        return _query;
      }
    };
    // Placeholders in order are failure time, reason, then id. The descriptor and its source
    // version become NULL and the policy version becomes 0. The count is raised in SQL, so a row
    // with count 2 ends with 3 no matter what the caller last read. Because the descriptor is
    // cleared, the row drops out of observeFaceApiEnrolled for any policy version, including 0.
    this.__preparedStmtOfMarkFaceApiDescriptorFailure = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE employees SET\n"
                + "            faceApiDescriptor = NULL,\n"
                + "            faceApiDescriptorSourceVersion = NULL,\n"
                + "            faceApiDescriptorPolicyVersion = 0,\n"
                + "            faceApiDescriptorFailedAt = ?,\n"
                + "            faceApiDescriptorFailureCount = faceApiDescriptorFailureCount + 1,\n"
                + "            faceApiDescriptorFailureReason = ?\n"
                + "            WHERE id = ?";
        return _query;
      }
    };
    // Removes every row whose id equals the bound value. An unknown id removes nothing.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM employees WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one full row and completes with Unit. Every column is overwritten from the
  // entity, so callers that want to keep stored embedding or descriptor data must put it in the
  // entity they pass.
  @Override
  public Object upsert(final EmployeeEntity employee, final Continuation<? super Unit> $completion) {
    // The true argument marks this block as a write transaction for CoroutinesRoom. The Callable
    // runs on Room's executor while the caller suspends until it returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is marked successful only after the insert returns. If insert throws,
        // endTransaction in the finally block runs without that mark and the change is rolled
        // back. The exception then propagates to the suspended caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEmployeeEntity.insert(employee);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stores a descriptor for one employee and returns the number of rows changed: 0 when no row has
  // that id. Only descriptor columns and their failure fields are touched, so the embedding
  // columns and other fields stay as they are.
  @Override
  public Object saveFaceApiDescriptor(final String id, final byte[] descriptor,
      final int sourceVersion, final int policyVersion, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Takes the shared compiled statement for exclusive use until release. Values are bound
        // before the transaction opens, in the same order as the question marks: descriptor,
        // source version, policy version, id.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveFaceApiDescriptor.acquire();
        int _argIndex = 1;
        // The descriptor arrives as bytes and is bound without the converter, unlike in upsert.
        // Every read decodes this column with Converters.toFloatArray, so the bytes must use that
        // encoding to read back as the intended array.
        _stmt.bindBlob(_argIndex, descriptor);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sourceVersion);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, policyVersion);
        _argIndex = 4;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows the UPDATE changed. That number is boxed
            // and returned only after the transaction is marked successful.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release sits in the outer finally so the shared statement is returned even when the
          // update or the transaction throws. Otherwise it would stay held.
          __preparedStmtOfSaveFaceApiDescriptor.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records a failed descriptor attempt for one employee and returns the count of rows changed, 0
  // for an unknown id. Any stored descriptor is discarded at the same time, so a caller cannot end
  // up with both a descriptor and a fresh failure on the row.
  @Override
  public Object markFaceApiDescriptorFailure(final String id, final long nowMs,
      final String reason, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Binding order follows the UPDATE text: nowMs into faceApiDescriptorFailedAt, reason into
        // faceApiDescriptorFailureReason, then id in the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFaceApiDescriptorFailure.acquire();
        int _argIndex = 1;
        // nowMs is stored exactly as given. For example, 1700 is stored as 1700, and readers get
        // it back as a Long from getLong.
        _stmt.bindLong(_argIndex, nowMs);
        _argIndex = 2;
        // The reason is bound as text with no null branch, unlike upsert, which stores NULL for a
        // missing reason.
        _stmt.bindString(_argIndex, reason);
        _argIndex = 3;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The increment of the failure count happens inside this single UPDATE. Two failures
            // recorded one after another therefore add 2, since each reads the count the previous
            // one wrote.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releases the shared statement whether the update succeeded or failed, so the next
          // markFaceApiDescriptorFailure call can acquire it.
          __preparedStmtOfMarkFaceApiDescriptorFailure.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes by id inside a transaction and completes with Unit. Deleting a missing id finishes
  // normally with nothing removed.
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so callers cannot tell whether a row existed.
            // getById can be used first if that matters.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the row with the given id as an EmployeeEntity, or null when none exists. The query
  // object is bound before the suspending call and released after the cursor is read.
  @Override
  public Object getById(final String id,
      final Continuation<? super EmployeeEntity> $completion) {
    final String _sql = "SELECT * FROM employees WHERE id = ?";
    // Acquires a pooled query object sized for one argument. It must be released exactly once,
    // which the finally block below does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The cancellation signal is handed to CoroutinesRoom.execute, which ties it to the calling
    // coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read is not wrapped in a transaction. The Callable runs on Room's query
    // executor, and its return value becomes the suspended call's result.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EmployeeEntity>() {
      @Override
      @Nullable
      public EmployeeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query. SELECT * column order therefore
          // does not matter, but a missing column makes getColumnIndexOrThrow throw before any row
          // is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          final EmployeeEntity _result;
          // Only the first row is decoded. If several rows shared an id, the others would be
          // ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            // id and name are read with getString without an isNull check, matching upsert, which
            // always binds them.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            // Nullable columns are read in two steps: isNull decides between null and the typed
            // value. This keeps NULL distinct from an empty string or zero.
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            // The embedding blob is read raw, or as null, and then decoded by the shared converter
            // into a float array. The entity receives whatever the converter returns for null.
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            // Boxed Integer so that a NULL source version stays null instead of becoming 0 as
            // getInt would give.
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            // The face descriptor follows the same blob-then-convert path as the embedding, with
            // its own temporary.
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            // Arguments are passed positionally in the entity's constructor order, which also
            // matches the INSERT column order. Reordering either side without the other would
            // silently put values into the wrong fields.
            _result = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
          } else {
            // No matching row gives null rather than an exception, which is why call is marked
            // Nullable.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query object goes back to the pool. Both run in
          // finally, so a decoding error does not leak either one.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Like getById but also requires siteId to match. The same id under a different site yields
  // null.
  @Override
  public Object getByIdAtSite(final String id, final int siteId,
      final Continuation<? super EmployeeEntity> $completion) {
    // Two placeholders: the id text first, then the site number.
    final String _sql = "SELECT * FROM employees WHERE id = ? AND siteId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    _argIndex = 2;
    // siteId is bound as a long, widening the int, so it compares numerically with the stored
    // siteId.
    _statement.bindLong(_argIndex, siteId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EmployeeEntity>() {
      @Override
      @Nullable
      public EmployeeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Index lookup is identical to getById, since both queries select every column of
          // employees.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          final EmployeeEntity _result;
          // As in getById, at most the first matching row becomes the result.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            // siteId is read back as an int. For rows of this query it equals the site that was
            // bound.
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            // Embedding decoding goes through the same shared converter instance as the writes.
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            // Builds the entity with all twenty values in constructor order, exactly as getById
            // does.
            _result = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
          } else {
            // Null when no row matches both id and siteId.
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor, then returns the two-argument query object to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every employee at one site as a new list. The list is empty, never null, when the site
  // has no rows.
  @Override
  public Object getBySite(final int siteId,
      final Continuation<? super List<EmployeeEntity>> $completion) {
    // No ORDER BY, so SQLite gives no guaranteed order. Use observeBySite when names must be
    // sorted.
    final String _sql = "SELECT * FROM employees WHERE siteId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // One placeholder, bound with the site number as a long.
    _statement.bindLong(_argIndex, siteId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EmployeeEntity>>() {
      @Override
      @NonNull
      public List<EmployeeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          // The list is pre-sized to the cursor's row count, so adding one entity per row does not
          // grow the backing array.
          final List<EmployeeEntity> _result = new ArrayList<EmployeeEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once and ends
          // when it returns false. No rows means the loop body never runs.
          while (_cursor.moveToNext()) {
            final EmployeeEntity _item;
            final String _tmpId;
            // As in the single-row readers, id and name are taken without a null check.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            // Each row gets its own decoded embedding array from the converter.
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            // Each row becomes a separate entity built in the fixed constructor order.
            _item = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
            _result.add(_item);
          }
          // Returned as filled. An empty result set yields the empty list allocated above.
          return _result;
        } finally {
          // Cursor closed first, then the query object released, whether or not decoding threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row of employees across all sites, with no filter and no order, as a new list.
  @Override
  public Object getAll(final Continuation<? super List<EmployeeEntity>> $completion) {
    final String _sql = "SELECT * FROM employees";
    // Zero arguments, since the SQL has no placeholders, so nothing is bound before the call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EmployeeEntity>>() {
      @Override
      @NonNull
      public List<EmployeeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          // Sized from the cursor count so large tables fill the list without resizing.
          final List<EmployeeEntity> _result = new ArrayList<EmployeeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EmployeeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            // Embedding blob decoded per row through the shared converter, as in every other
            // reader.
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            // One entity per row, constructor order unchanged from the other readers.
            _item = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
            _result.add(_item);
          }
          // The list may be empty but is never null.
          return _result;
        } finally {
          // Both resources are freed in finally, matching the other one-shot reads.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of the site's employees sorted by name. It emits a fresh list on collection and
  // again each time Room reports a change to employees. Nothing runs until the Flow is collected.
  @Override
  public Flow<List<EmployeeEntity>> observeBySite(final int siteId) {
    // COLLATE NOCASE makes SQLite ignore case for ASCII letters when sorting. For example, alice,
    // Bob and carol come out in that order rather than Bob first, as plain binary ordering would
    // give.
    final String _sql = "SELECT * FROM employees WHERE siteId = ? ORDER BY name COLLATE NOCASE";
    // The query object is acquired and bound once, outside the Callable. Every re-run of the Flow
    // reuses the same bound siteId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, siteId);
    // The table list names employees, so any write through the methods above invalidates this
    // query and causes a new emission. false means each run is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"employees"}, new Callable<List<EmployeeEntity>>() {
      @Override
      @NonNull
      public List<EmployeeEntity> call() throws Exception {
        // Runs on every emission. Each run opens its own cursor over the same bound statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          // A new list is built per emission, so lists already handed to collectors are not
          // changed by later runs.
          final List<EmployeeEntity> _result = new ArrayList<EmployeeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EmployeeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            _item = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
            _result.add(_item);
          }
          // Returns the sorted list for this emission. An empty site gives an empty list.
          return _result;
        } finally {
          // Only the cursor is closed here. Releasing the query object at this point would break
          // the next re-run, which still needs its bindings.
          _cursor.close();
        }
      }

      // The query object is released when the Callable is finalized, after the Flow and its
      // Callable are no longer reachable. That is the point where no further re-runs can happen.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the site's employees that have an embedding stored under exactly the given policy
  // version. Rows with no embedding, or with one from another policy version, are left out.
  @Override
  public Object getEnrolled(final int siteId, final int policyVersion,
      final Continuation<? super List<EmployeeEntity>> $completion) {
    // Three conditions must hold. For example, with policyVersion 2, a row with an embedding at
    // policy version 3 is excluded, and a row at version 2 with a NULL embedding is excluded too.
    final String _sql = "SELECT * FROM employees WHERE siteId = ? AND embedding IS NOT NULL AND embeddingPolicyVersion = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, siteId);
    _argIndex = 2;
    // The second placeholder takes the policy version that embeddingPolicyVersion must equal.
    _statement.bindLong(_argIndex, policyVersion);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EmployeeEntity>>() {
      @Override
      @NonNull
      public List<EmployeeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          // Pre-sized list, one entry per matching row.
          final List<EmployeeEntity> _result = new ArrayList<EmployeeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EmployeeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              // The WHERE clause guarantees embedding is non-NULL for rows of this query, so this
              // branch always reads a blob here.
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            // For every row returned, this equals the policyVersion argument because of the WHERE
            // clause.
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            _item = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
            _result.add(_item);
          }
          // An empty list means no employee at the site has an embedding under that policy
          // version.
          return _result;
        } finally {
          // Cursor and query object freed in finally, as in the other one-shot reads.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Flow version of getEnrolled. It re-emits the matching employees whenever employees changes,
  // for example after upsert replaces an embedding or deleteById removes a row.
  @Override
  public Flow<List<EmployeeEntity>> observeEnrolled(final int siteId, final int policyVersion) {
    // Same filter as getEnrolled and, like it, with no ORDER BY, so the order of each emitted list
    // is not guaranteed.
    final String _sql = "SELECT * FROM employees WHERE siteId = ? AND embedding IS NOT NULL AND embeddingPolicyVersion = ?";
    // Acquired once and kept bound for every re-run of the Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, siteId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, policyVersion);
    // Invalidation is tied to the employees table, so changes to descriptor columns also trigger a
    // re-run even though this filter only looks at the embedding.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"employees"}, new Callable<List<EmployeeEntity>>() {
      @Override
      @NonNull
      public List<EmployeeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          final List<EmployeeEntity> _result = new ArrayList<EmployeeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EmployeeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            // Non-NULL by the WHERE clause, so the converter always receives a blob for these
            // rows.
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            // One entity per matching row, constructor order as elsewhere.
            _item = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes only the cursor. The statement stays bound for later emissions.
          _cursor.close();
        }
      }

      // Returns the shared query object to the pool once the Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Flow of the site's employees whose face descriptor exists under exactly the given descriptor
  // policy version. saveFaceApiDescriptor brings a row into this set and
  // markFaceApiDescriptorFailure removes it, since it clears the descriptor.
  @Override
  public Flow<List<EmployeeEntity>> observeFaceApiEnrolled(final int siteId,
      final int policyVersion) {
    // Filters on the descriptor columns, not the embedding ones. After a recorded failure the row
    // has a NULL descriptor and policy version 0, so it stays excluded even when policyVersion 0
    // is requested.
    final String _sql = "SELECT * FROM employees WHERE siteId = ? AND faceApiDescriptor IS NOT NULL AND faceApiDescriptorPolicyVersion = ?";
    // Two arguments: siteId, then the descriptor policy version.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, siteId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, policyVersion);
    // Registered against employees, so each of the two descriptor updates, upsert and delete
    // triggers a fresh emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"employees"}, new Callable<List<EmployeeEntity>>() {
      @Override
      @NonNull
      public List<EmployeeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhotoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "photoVersion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRemotePhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePhoto");
          final int _cursorIndexOfLocalPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhotoPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfEmbeddingSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingSourceVersion");
          final int _cursorIndexOfEmbeddingPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingPolicyVersion");
          final int _cursorIndexOfEmbeddingFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailedAt");
          final int _cursorIndexOfEmbeddingFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureCount");
          final int _cursorIndexOfEmbeddingFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "embeddingFailureReason");
          final int _cursorIndexOfFaceApiDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptor");
          final int _cursorIndexOfFaceApiDescriptorSourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorSourceVersion");
          final int _cursorIndexOfFaceApiDescriptorPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorPolicyVersion");
          final int _cursorIndexOfFaceApiDescriptorFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailedAt");
          final int _cursorIndexOfFaceApiDescriptorFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureCount");
          final int _cursorIndexOfFaceApiDescriptorFailureReason = CursorUtil.getColumnIndexOrThrow(_cursor, "faceApiDescriptorFailureReason");
          final List<EmployeeEntity> _result = new ArrayList<EmployeeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EmployeeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final int _tmpSiteId;
            _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpPhotoVersion;
            _tmpPhotoVersion = _cursor.getInt(_cursorIndexOfPhotoVersion);
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpRemotePhoto;
            if (_cursor.isNull(_cursorIndexOfRemotePhoto)) {
              _tmpRemotePhoto = null;
            } else {
              _tmpRemotePhoto = _cursor.getString(_cursorIndexOfRemotePhoto);
            }
            final String _tmpLocalPhotoPath;
            if (_cursor.isNull(_cursorIndexOfLocalPhotoPath)) {
              _tmpLocalPhotoPath = null;
            } else {
              _tmpLocalPhotoPath = _cursor.getString(_cursorIndexOfLocalPhotoPath);
            }
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfEmbedding)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            }
            final float[] _tmpEmbedding;
            _tmpEmbedding = __converters.toFloatArray(_tmp);
            final Integer _tmpEmbeddingSourceVersion;
            if (_cursor.isNull(_cursorIndexOfEmbeddingSourceVersion)) {
              _tmpEmbeddingSourceVersion = null;
            } else {
              _tmpEmbeddingSourceVersion = _cursor.getInt(_cursorIndexOfEmbeddingSourceVersion);
            }
            final int _tmpEmbeddingPolicyVersion;
            _tmpEmbeddingPolicyVersion = _cursor.getInt(_cursorIndexOfEmbeddingPolicyVersion);
            final Long _tmpEmbeddingFailedAt;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailedAt)) {
              _tmpEmbeddingFailedAt = null;
            } else {
              _tmpEmbeddingFailedAt = _cursor.getLong(_cursorIndexOfEmbeddingFailedAt);
            }
            final int _tmpEmbeddingFailureCount;
            _tmpEmbeddingFailureCount = _cursor.getInt(_cursorIndexOfEmbeddingFailureCount);
            final String _tmpEmbeddingFailureReason;
            if (_cursor.isNull(_cursorIndexOfEmbeddingFailureReason)) {
              _tmpEmbeddingFailureReason = null;
            } else {
              _tmpEmbeddingFailureReason = _cursor.getString(_cursorIndexOfEmbeddingFailureReason);
            }
            final byte[] _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptor)) {
              _tmp_1 = null;
            } else {
              // The WHERE clause ensures this blob is present for every returned row.
              _tmp_1 = _cursor.getBlob(_cursorIndexOfFaceApiDescriptor);
            }
            final float[] _tmpFaceApiDescriptor;
            _tmpFaceApiDescriptor = __converters.toFloatArray(_tmp_1);
            final Integer _tmpFaceApiDescriptorSourceVersion;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorSourceVersion)) {
              _tmpFaceApiDescriptorSourceVersion = null;
            } else {
              _tmpFaceApiDescriptorSourceVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorSourceVersion);
            }
            final int _tmpFaceApiDescriptorPolicyVersion;
            // Equal to the requested policyVersion for every row in this result.
            _tmpFaceApiDescriptorPolicyVersion = _cursor.getInt(_cursorIndexOfFaceApiDescriptorPolicyVersion);
            final Long _tmpFaceApiDescriptorFailedAt;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailedAt)) {
              _tmpFaceApiDescriptorFailedAt = null;
            } else {
              _tmpFaceApiDescriptorFailedAt = _cursor.getLong(_cursorIndexOfFaceApiDescriptorFailedAt);
            }
            final int _tmpFaceApiDescriptorFailureCount;
            _tmpFaceApiDescriptorFailureCount = _cursor.getInt(_cursorIndexOfFaceApiDescriptorFailureCount);
            final String _tmpFaceApiDescriptorFailureReason;
            if (_cursor.isNull(_cursorIndexOfFaceApiDescriptorFailureReason)) {
              _tmpFaceApiDescriptorFailureReason = null;
            } else {
              _tmpFaceApiDescriptorFailureReason = _cursor.getString(_cursorIndexOfFaceApiDescriptorFailureReason);
            }
            _item = new EmployeeEntity(_tmpId,_tmpSiteId,_tmpName,_tmpPhotoVersion,_tmpUpdatedAt,_tmpStatus,_tmpRemotePhoto,_tmpLocalPhotoPath,_tmpEmbedding,_tmpEmbeddingSourceVersion,_tmpEmbeddingPolicyVersion,_tmpEmbeddingFailedAt,_tmpEmbeddingFailureCount,_tmpEmbeddingFailureReason,_tmpFaceApiDescriptor,_tmpFaceApiDescriptorSourceVersion,_tmpFaceApiDescriptorPolicyVersion,_tmpFaceApiDescriptorFailedAt,_tmpFaceApiDescriptorFailureCount,_tmpFaceApiDescriptorFailureReason);
            _result.add(_item);
          }
          // A new list per emission. It is empty when no employee at the site has a descriptor
          // under that policy version.
          return _result;
        } finally {
          // As with the other Flows, only the cursor is closed per run.
          _cursor.close();
        }
      }

      // The statement is held for the Flow's life and released only at finalization.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns how many employees belong to a site, including those without an embedding or
  // descriptor.
  @Override
  public Object countBySite(final int siteId, final Continuation<? super Integer> $completion) {
    // COUNT(*) counts matching rows. A site with no employees gives 0, not an absent row.
    final String _sql = "SELECT COUNT(*) FROM employees WHERE siteId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, siteId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate query returns one row even when nothing matches, so moveToFirst succeeds
          // in the normal case.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is the first and only column, so it is read by position 0 rather than by
            // name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback of 0 if the cursor has no row at all.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object goes back to the pool after the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list: no converter instances are listed as needing to be supplied from
  // outside, since Converters is created by this class's own field initializer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
