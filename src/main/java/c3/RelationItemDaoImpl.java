/*
 * Stores and loads RelationItem rows, each holding a relation state and timestamp tied to a
 * foreign user id plus that user's profile columns, through Room's SQLite layer. Reads build a SQL
 * query, bind its parameters, then map cursor rows into RelationItem objects with a nested User,
 * converting state, gender and images through one shared RelationTypeConverters instance. Two of
 * the reads join the User table and return newest first. Writes go through reusable insert and
 * update adapters or shared delete statements, and each write commits only if
 * setTransactionSuccessful is reached before endTransaction. upsertRelation opens one outer
 * transaction, so any DAO calls it makes commit or roll back together.
 */
package c3;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import b3.RelationTypeConverters;

import com.alvira.datingapp.storage.model.RelationItem;
import com.alvira.datingapp.storage.model.User;
import com.alvira.datingapp.storage.model.enums.DbResultState;
import com.alvira.datingapp.storage.model.enums.RelationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements RelationItemDao. Every statement object is built once in the constructor and reused
 * for the object's lifetime, so a new instance is needed only when the RoomDatabase changes.
 */
public final class RelationItemDaoImpl implements RelationItemDao {
  /**
   * The database every query and transaction runs on; all methods share it, so the transaction
   * calls below nest inside any transaction the caller already holds.
   */
  private final RoomDatabase database;

  /**
   * Inserts one RelationItem with the 19 values written by bindRelationItem, skipping rows that
   * break a constraint.
   */
  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Rewrites every column of the row matched by ownId; its binder adds a 20th value for the WHERE
   * clause.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * Reused statement that removes rows in the five states also listed in getSwipedRelations.
   */
  private final SharedSQLiteStatement deleteSwipedStatement;

  /**
   * Reused statement that removes all rows for one foreign user id, whatever their state.
   */
  private final SharedSQLiteStatement deleteByForeignUserIdStatement;

  /**
   * Reused statement that removes rows for one foreign user id in one state.
   */
  private final SharedSQLiteStatement deleteByForeignUserIdAndStateStatement;

  /**
   * One converter instance serves every read and write, so states, gender and images are written
   * and read back in the same text form.
   */
  private final RelationTypeConverters converters = new RelationTypeConverters();

  /**
   * Only creates the adapters and statement holders; their SQL is fetched through createQuery,
   * which the library calls when it needs the statement.
   */
  public RelationItemDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<RelationItem>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an ownId of 0 into NULL, while any other ownId is written as given.
        // OR IGNORE makes a row that breaks a constraint get skipped without an exception, so
        // insertRelation can finish with nothing stored. The 19 placeholders follow the column
        // order listed here, and bindRelationItem must bind in that same order.
        return "INSERT OR IGNORE INTO `RelationItem` (`ownId`,`timestamp`,`foreignUserId`,`state`,`id`,`username`,`gender`,`birthday`,`country`,`city`,`distance`,`images`,`isOnline`,`relation`,`favorite`,`support`,`booster`,`thor`,`cam`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, RelationItem entity) {
        // Delegates to bindRelationItem, so insert binding lives in one place.
        bindRelationItem(statement, entity);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<RelationItem>(__db) {
      @Override
      protected String createQuery() {
        // Placeholders 1 to 19 set the columns in the listed order and placeholder 20 picks the
        // row by ownId. OR IGNORE makes an update that would break a constraint get skipped
        // silently, and an ownId with no row changes nothing.
        return "UPDATE OR IGNORE `RelationItem` SET `ownId` = ?,`timestamp` = ?,`foreignUserId` = ?,`state` = ?,`id` = ?,`username` = ?,`gender` = ?,`birthday` = ?,`country` = ?,`city` = ?,`distance` = ?,`images` = ?,`isOnline` = ?,`relation` = ?,`favorite` = ?,`support` = ?,`booster` = ?,`thor` = ?,`cam` = ? WHERE `ownId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, RelationItem entity) {
        // Uses the update binder, which differs from the insert binder only in the extra WHERE
        // value at index 20.
        bindRelationItemForUpdate(statement, entity);
      }
    };
    this.deleteSwipedStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches only rows whose stored state text is exactly one of these five strings, so it
        // depends on fromRelationState writing those names. Changing this list without changing
        // getSwipedRelations makes the read and the delete disagree on which rows count.
        final String _query = "DELETE FROM RelationItem WHERE state = 'LIKE' OR state = 'DISLIKE' OR state = 'VISIT' OR state = 'BLOCK' OR state = 'SEND_FAVORITE'";
        return _query;
      }
    };
    this.deleteByForeignUserIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A NULL bound here matches no rows, since NULL = NULL is not true in SQL.
        final String _query = "DELETE FROM RelationItem WHERE foreignUserId = ?";
        return _query;
      }
    };
    this.deleteByForeignUserIdAndStateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both conditions must hold, so a row for the same user in another state survives.
        final String _query = "DELETE FROM RelationItem WHERE foreignUserId = ? AND state = ?";
        return _query;
      }
    };
  }

  // This DAO needs no type converters beyond its own.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns up to limit relations in the given state, newest timestamp first, each with its User
   * fields filled from the joined row. The inner join drops any relation whose foreignUserId has
   * no matching User.id.
   */
  @Override
  public List<RelationItem> getRelationsByState(final RelationState state, final int limit) {
    // ORDER BY timestamp DESC puts the latest first. getRelationsBeforeTimestamp continues from
    // this ordering by asking for timestamps below a bound.
    final String _sql = "SELECT * FROM RelationItem INNER JOIN User ON User.id = RelationItem.foreignUserId WHERE state = ? ORDER BY timestamp DESC  LIMIT ?";
    // The 2 is the number of placeholders to bind: the state, then the limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp = converters.fromRelationState(state);
    // If the converter yields null, state = NULL is never true, so the list comes back empty
    // rather than holding rows with no state.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    // SQLite reads a negative LIMIT as no upper bound and LIMIT 0 as no rows. For example, limit
    // 20 with 50 matches returns the 20 newest.
    _statement.bindLong(_argIndex, limit);
    // Room check that throws if the call is made from inside a suspending transaction, where a
    // blocking query could deadlock.
    database.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal and blocks the calling thread until the cursor is
    // ready.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing name throws
      // instead of reading the wrong column.
      final int _cursorIndexOfOwnId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfForeignUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreignUserId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
      final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
      final int _cursorIndexOfBooster = CursorUtil.getColumnIndexOrThrow(_cursor, "booster");
      final int _cursorIndexOfThor = CursorUtil.getColumnIndexOrThrow(_cursor, "thor");
      final int _cursorIndexOfCam = CursorUtil.getColumnIndexOrThrow(_cursor, "cam");
      // The list is sized to the row count up front; an empty cursor yields an empty list, never
      // null.
      final List<RelationItem> _result = new ArrayList<RelationItem>(_cursor.getCount());
      // Each step builds one User and one RelationItem from the current row, keeping database
      // order.
      while(_cursor.moveToNext()) {
        final RelationItem _item;
        final User _tmpUser;
        // The User is filled first and only attached to the item after the item's own fields are
        // read.
        _tmpUser = new User();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _tmpUser.setId(_tmpId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        _tmpUser.setUsername(_tmpUsername);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfGender);
        }
        // Gender is stored as text and turned back into its type by the shared converter; a NULL
        // column passes null to the converter.
        _tmpUser.setGender(converters.toGender(_tmp_1));
        final String _tmpBirthday;
        if (_cursor.isNull(_cursorIndexOfBirthday)) {
          _tmpBirthday = null;
        } else {
          _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        }
        _tmpUser.setBirthday(_tmpBirthday);
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        _tmpUser.setCountry(_tmpCountry);
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        _tmpUser.setCity(_tmpCity);
        final String _tmpDistance;
        if (_cursor.isNull(_cursorIndexOfDistance)) {
          _tmpDistance = null;
        } else {
          _tmpDistance = _cursor.getString(_cursorIndexOfDistance);
        }
        _tmpUser.setDistance(_tmpDistance);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImages)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImages);
        }
        // The image list is kept in one text column and rebuilt here by the converter.
        _tmpUser.setImages(converters.toImages(_tmp_2));
        final boolean _tmpIsOnline;
        // Booleans are stored as integers, and any value other than 0 reads as true.
        _tmpIsOnline = _cursor.getInt(_cursorIndexOfIsOnline) != 0;
        _tmpUser.setOnline(_tmpIsOnline);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRelation)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
        }
        // Both relation and favorite use the RelationState converter, the same one used for the
        // item's own state.
        _tmpUser.setRelation(converters.toRelationState(_tmp_3));
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfFavorite)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfFavorite);
        }
        _tmpUser.setFavorite(converters.toRelationState(_tmp_4));
        final boolean _tmpSupport;
        _tmpSupport = _cursor.getInt(_cursorIndexOfSupport) != 0;
        _tmpUser.setSupport(_tmpSupport);
        final boolean _tmpBooster;
        _tmpBooster = _cursor.getInt(_cursorIndexOfBooster) != 0;
        _tmpUser.setBooster(_tmpBooster);
        final boolean _tmpThor;
        _tmpThor = _cursor.getInt(_cursorIndexOfThor) != 0;
        _tmpUser.setThor(_tmpThor);
        final boolean _tmpCam;
        _tmpCam = _cursor.getInt(_cursorIndexOfCam) != 0;
        _tmpUser.setCam(_tmpCam);
        _item = new RelationItem();
        final long _tmpOwnId;
        // ownId is read as a plain long, so the item gets the key the database holds for the row.
        _tmpOwnId = _cursor.getLong(_cursorIndexOfOwnId);
        _item.setOwnId(_tmpOwnId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpForeignUserId;
        if (_cursor.isNull(_cursorIndexOfForeignUserId)) {
          _tmpForeignUserId = null;
        } else {
          _tmpForeignUserId = _cursor.getString(_cursorIndexOfForeignUserId);
        }
        _item.setForeignUserId(_tmpForeignUserId);
        final RelationState _tmpState;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfState);
        }
        // The item's own state goes through the same converter as the bound parameter, so a round
        // trip gives back the state that was queried.
        _tmpState = converters.toRelationState(_tmp_5);
        _item.setState(_tmpState);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even if mapping throws;
      // the statement must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Next page of relations in one state: rows strictly older than timestamp, newest first, at most
   * limit of them. A caller can pass the last timestamp of a page from getRelationsByState to
   * continue, e.g. if that page ended at 1000, the next holds rows with timestamp 999 or less.
   * Rows that share exactly the bound timestamp are left out, since the test is strict.
   */
  @Override
  public List<RelationItem> getRelationsBeforeTimestamp(final RelationState state, final int limit,
      final long timestamp) {
    final String _sql = "SELECT * FROM RelationItem INNER JOIN User ON User.id = RelationItem.foreignUserId WHERE state = ? AND timestamp < ? ORDER BY timestamp DESC  LIMIT ?";
    // Three placeholders, bound in SQL order: state, timestamp, limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final String _tmp = converters.fromRelationState(state);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    // Index 2 is the timestamp bound and index 3 the limit; swapping them would filter on the
    // limit value instead.
    _statement.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfOwnId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfForeignUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreignUserId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
      final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
      final int _cursorIndexOfBooster = CursorUtil.getColumnIndexOrThrow(_cursor, "booster");
      final int _cursorIndexOfThor = CursorUtil.getColumnIndexOrThrow(_cursor, "thor");
      final int _cursorIndexOfCam = CursorUtil.getColumnIndexOrThrow(_cursor, "cam");
      final List<RelationItem> _result = new ArrayList<RelationItem>(_cursor.getCount());
      // The row mapping is the same as in getRelationsByState; a new column must be added to all
      // four readers and both binders.
      while(_cursor.moveToNext()) {
        final RelationItem _item;
        final User _tmpUser;
        _tmpUser = new User();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _tmpUser.setId(_tmpId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        _tmpUser.setUsername(_tmpUsername);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfGender);
        }
        _tmpUser.setGender(converters.toGender(_tmp_1));
        final String _tmpBirthday;
        if (_cursor.isNull(_cursorIndexOfBirthday)) {
          _tmpBirthday = null;
        } else {
          _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        }
        _tmpUser.setBirthday(_tmpBirthday);
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        _tmpUser.setCountry(_tmpCountry);
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        _tmpUser.setCity(_tmpCity);
        final String _tmpDistance;
        if (_cursor.isNull(_cursorIndexOfDistance)) {
          _tmpDistance = null;
        } else {
          _tmpDistance = _cursor.getString(_cursorIndexOfDistance);
        }
        _tmpUser.setDistance(_tmpDistance);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImages)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImages);
        }
        _tmpUser.setImages(converters.toImages(_tmp_2));
        final boolean _tmpIsOnline;
        _tmpIsOnline = _cursor.getInt(_cursorIndexOfIsOnline) != 0;
        _tmpUser.setOnline(_tmpIsOnline);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRelation)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
        }
        _tmpUser.setRelation(converters.toRelationState(_tmp_3));
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfFavorite)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfFavorite);
        }
        _tmpUser.setFavorite(converters.toRelationState(_tmp_4));
        final boolean _tmpSupport;
        _tmpSupport = _cursor.getInt(_cursorIndexOfSupport) != 0;
        _tmpUser.setSupport(_tmpSupport);
        final boolean _tmpBooster;
        _tmpBooster = _cursor.getInt(_cursorIndexOfBooster) != 0;
        _tmpUser.setBooster(_tmpBooster);
        final boolean _tmpThor;
        _tmpThor = _cursor.getInt(_cursorIndexOfThor) != 0;
        _tmpUser.setThor(_tmpThor);
        final boolean _tmpCam;
        _tmpCam = _cursor.getInt(_cursorIndexOfCam) != 0;
        _tmpUser.setCam(_tmpCam);
        _item = new RelationItem();
        final long _tmpOwnId;
        _tmpOwnId = _cursor.getLong(_cursorIndexOfOwnId);
        _item.setOwnId(_tmpOwnId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpForeignUserId;
        if (_cursor.isNull(_cursorIndexOfForeignUserId)) {
          _tmpForeignUserId = null;
        } else {
          _tmpForeignUserId = _cursor.getString(_cursorIndexOfForeignUserId);
        }
        _item.setForeignUserId(_tmpForeignUserId);
        final RelationState _tmpState;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfState);
        }
        _tmpState = converters.toRelationState(_tmp_5);
        _item.setState(_tmpState);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      // Empty when nothing is older than the bound or no row matches the state.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes the rows of one foreign user in one state inside its own transaction.
   */
  @Override
  public void deleteByForeignUserIdAndState(final String foreignUserId, final RelationState state) {
    database.assertNotSuspendingTransaction();
    // Takes the shared statement, which may be reused across calls; it has to be handed back in
    // release below.
    final SupportSQLiteStatement _stmt = deleteByForeignUserIdAndStateStatement.acquire();
    int _argIndex = 1;
    // A null user id binds NULL, which matches nothing, so the call then deletes no rows.
    if (foreignUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, foreignUserId);
    }
    _argIndex = 2;
    // State goes through the same converter used on insert, so the text compared equals what was
    // stored.
    final String _tmp = converters.fromRelationState(state);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    // The outer try makes sure the statement is released even if the transaction or the delete
    // throws.
    try {
      database.beginTransaction();
      try {
        // The number of deleted rows is not returned; callers cannot tell whether anything
        // matched.
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        // Without setTransactionSuccessful having run, endTransaction rolls the delete back.
        database.endTransaction();
      }
    } finally {
      deleteByForeignUserIdAndStateStatement.release(_stmt);
    }
  }

  /**
   * Returns every row whose state is one of the five listed, in no set order and with no limit,
   * matching exactly the rows deleteSwipedRelations removes.
   */
  @Override
  public List<RelationItem> getSwipedRelations() {
    // No join here: the user fields are read from RelationItem's own columns, so a relation whose
    // user has no User row is still returned.
    final String _sql = "SELECT * FROM RelationItem  WHERE state = 'LIKE' OR state = 'DISLIKE' OR state = 'VISIT' OR state = 'BLOCK' OR state = 'SEND_FAVORITE'";
    // Zero placeholders; the states are literal strings in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfOwnId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfForeignUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreignUserId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
      final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
      final int _cursorIndexOfBooster = CursorUtil.getColumnIndexOrThrow(_cursor, "booster");
      final int _cursorIndexOfThor = CursorUtil.getColumnIndexOrThrow(_cursor, "thor");
      final int _cursorIndexOfCam = CursorUtil.getColumnIndexOrThrow(_cursor, "cam");
      final List<RelationItem> _result = new ArrayList<RelationItem>(_cursor.getCount());
      // Every matching row becomes an item, so the result can be large when many relations are
      // stored.
      while(_cursor.moveToNext()) {
        final RelationItem _item;
        final User _tmpUser;
        _tmpUser = new User();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _tmpUser.setId(_tmpId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        _tmpUser.setUsername(_tmpUsername);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfGender);
        }
        // Same gender conversion as the joined reads, but fed from the RelationItem table's own
        // gender column.
        _tmpUser.setGender(converters.toGender(_tmp));
        final String _tmpBirthday;
        if (_cursor.isNull(_cursorIndexOfBirthday)) {
          _tmpBirthday = null;
        } else {
          _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        }
        _tmpUser.setBirthday(_tmpBirthday);
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        _tmpUser.setCountry(_tmpCountry);
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        _tmpUser.setCity(_tmpCity);
        final String _tmpDistance;
        if (_cursor.isNull(_cursorIndexOfDistance)) {
          _tmpDistance = null;
        } else {
          _tmpDistance = _cursor.getString(_cursorIndexOfDistance);
        }
        _tmpUser.setDistance(_tmpDistance);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfImages)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfImages);
        }
        _tmpUser.setImages(converters.toImages(_tmp_1));
        final boolean _tmpIsOnline;
        _tmpIsOnline = _cursor.getInt(_cursorIndexOfIsOnline) != 0;
        _tmpUser.setOnline(_tmpIsOnline);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRelation)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRelation);
        }
        _tmpUser.setRelation(converters.toRelationState(_tmp_2));
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfFavorite)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfFavorite);
        }
        _tmpUser.setFavorite(converters.toRelationState(_tmp_3));
        final boolean _tmpSupport;
        _tmpSupport = _cursor.getInt(_cursorIndexOfSupport) != 0;
        _tmpUser.setSupport(_tmpSupport);
        final boolean _tmpBooster;
        _tmpBooster = _cursor.getInt(_cursorIndexOfBooster) != 0;
        _tmpUser.setBooster(_tmpBooster);
        final boolean _tmpThor;
        _tmpThor = _cursor.getInt(_cursorIndexOfThor) != 0;
        _tmpUser.setThor(_tmpThor);
        final boolean _tmpCam;
        _tmpCam = _cursor.getInt(_cursorIndexOfCam) != 0;
        _tmpUser.setCam(_tmpCam);
        _item = new RelationItem();
        final long _tmpOwnId;
        _tmpOwnId = _cursor.getLong(_cursorIndexOfOwnId);
        _item.setOwnId(_tmpOwnId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpForeignUserId;
        if (_cursor.isNull(_cursorIndexOfForeignUserId)) {
          _tmpForeignUserId = null;
        } else {
          _tmpForeignUserId = _cursor.getString(_cursorIndexOfForeignUserId);
        }
        _item.setForeignUserId(_tmpForeignUserId);
        final RelationState _tmpState;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfState);
        }
        _tmpState = converters.toRelationState(_tmp_4);
        _item.setState(_tmpState);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      // An empty table or no swiped states gives an empty list.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes every row in the five listed states in one transaction, so either all go or none do.
   */
  @Override
  public void deleteSwipedRelations() {
    database.assertNotSuspendingTransaction();
    // No parameters to bind; the statement is only acquired and released.
    final SupportSQLiteStatement _stmt = deleteSwipedStatement.acquire();
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      deleteSwipedStatement.release(_stmt);
    }
  }

  /**
   * Removes every relation to one foreign user, whatever its state.
   */
  @Override
  public void deleteByForeignUserId(final String foreignUserId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByForeignUserIdStatement.acquire();
    int _argIndex = 1;
    // Null binds NULL, and foreignUserId = NULL deletes nothing.
    if (foreignUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, foreignUserId);
    }
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      deleteByForeignUserIdStatement.release(_stmt);
    }
  }

  /**
   * Writes all fields of item onto the row whose ownId equals item's ownId, inside a transaction.
   */
  @Override
  public void updateRelation(final RelationItem item) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Binds the item through bindRelationItemForUpdate and runs the update; a missing ownId or
      // an ignored conflict leaves the table as it was.
      updateAdapter.handle(item);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Looks up the relation of one foreign user in one state. Only the first row is used, and with
   * no ORDER BY the pick among several matches is not fixed. Returns null when nothing matches.
   */
  @Override
  public RelationItem getRelation(final String foreignUserId, final RelationState state) {
    // Reads the RelationItem table alone, so the user fields come from the item's own columns.
    final String _sql = "SELECT * FROM RelationItem WHERE foreignUserId = ? AND state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (foreignUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, foreignUserId);
    }
    _argIndex = 2;
    // A state that converts to null binds NULL, so the lookup then returns null.
    final String _tmp = converters.fromRelationState(state);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfOwnId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfForeignUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "foreignUserId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
      final int _cursorIndexOfRelation = CursorUtil.getColumnIndexOrThrow(_cursor, "relation");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
      final int _cursorIndexOfBooster = CursorUtil.getColumnIndexOrThrow(_cursor, "booster");
      final int _cursorIndexOfThor = CursorUtil.getColumnIndexOrThrow(_cursor, "thor");
      final int _cursorIndexOfCam = CursorUtil.getColumnIndexOrThrow(_cursor, "cam");
      final RelationItem _result;
      // moveToFirst is false on an empty cursor, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        final User _tmpUser;
        _tmpUser = new User();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _tmpUser.setId(_tmpId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        _tmpUser.setUsername(_tmpUsername);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfGender);
        }
        _tmpUser.setGender(converters.toGender(_tmp_1));
        final String _tmpBirthday;
        if (_cursor.isNull(_cursorIndexOfBirthday)) {
          _tmpBirthday = null;
        } else {
          _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
        }
        _tmpUser.setBirthday(_tmpBirthday);
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        _tmpUser.setCountry(_tmpCountry);
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        _tmpUser.setCity(_tmpCity);
        final String _tmpDistance;
        if (_cursor.isNull(_cursorIndexOfDistance)) {
          _tmpDistance = null;
        } else {
          _tmpDistance = _cursor.getString(_cursorIndexOfDistance);
        }
        _tmpUser.setDistance(_tmpDistance);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfImages)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfImages);
        }
        _tmpUser.setImages(converters.toImages(_tmp_2));
        final boolean _tmpIsOnline;
        _tmpIsOnline = _cursor.getInt(_cursorIndexOfIsOnline) != 0;
        _tmpUser.setOnline(_tmpIsOnline);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRelation)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRelation);
        }
        _tmpUser.setRelation(converters.toRelationState(_tmp_3));
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfFavorite)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfFavorite);
        }
        _tmpUser.setFavorite(converters.toRelationState(_tmp_4));
        final boolean _tmpSupport;
        _tmpSupport = _cursor.getInt(_cursorIndexOfSupport) != 0;
        _tmpUser.setSupport(_tmpSupport);
        final boolean _tmpBooster;
        _tmpBooster = _cursor.getInt(_cursorIndexOfBooster) != 0;
        _tmpUser.setBooster(_tmpBooster);
        final boolean _tmpThor;
        _tmpThor = _cursor.getInt(_cursorIndexOfThor) != 0;
        _tmpUser.setThor(_tmpThor);
        final boolean _tmpCam;
        _tmpCam = _cursor.getInt(_cursorIndexOfCam) != 0;
        _tmpUser.setCam(_tmpCam);
        _result = new RelationItem();
        final long _tmpOwnId;
        _tmpOwnId = _cursor.getLong(_cursorIndexOfOwnId);
        _result.setOwnId(_tmpOwnId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final String _tmpForeignUserId;
        if (_cursor.isNull(_cursorIndexOfForeignUserId)) {
          _tmpForeignUserId = null;
        } else {
          _tmpForeignUserId = _cursor.getString(_cursorIndexOfForeignUserId);
        }
        _result.setForeignUserId(_tmpForeignUserId);
        final RelationState _tmpState;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfState);
        }
        _tmpState = converters.toRelationState(_tmp_5);
        _result.setState(_tmpState);
        _result.setUser(_tmpUser);
      } else {
        // Null means no relation in that state for that user; callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the interface's default upsert inside one transaction.
  @Override
  public DbResultState upsertRelation(final RelationItem item) {
    // The outer transaction covers every statement run during the default logic, and their own
    // begin and end calls nest inside it.
    database.beginTransaction();
    try {
      // The interface logic receives this instance, so any DAO methods it calls run on the same
      // database.
      final DbResultState _result = RelationItemDao.DefaultImpls.upsertRelation(this, item);
      // Reached only if the default logic returns normally; an exception skips it and
      // endTransaction rolls back all its writes.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Adds one item in a transaction; with OR IGNORE a row that breaks a constraint is dropped
   * without an error.
   */
  @Override
  public void insertRelation(final RelationItem item) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Binds the item through bindRelationItem and runs the insert; the new row id is not kept.
      insertionAdapter.insert(item);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Writes item fields into positions 1 to 19 of the insert statement, in the column order of its
   * SQL. Text values that are null become SQL NULL and booleans become 1 or 0. entity.getUser() is
   * used without a null test, so a null user throws NullPointerException.
   */
  private void bindRelationItem(final SupportSQLiteStatement statement, final RelationItem entity) {
    // An ownId of 0 is turned into NULL by nullif in the insert SQL.
    statement.bindLong(1, entity.getOwnId());
    statement.bindLong(2, entity.getTimestamp());
    if (entity.getForeignUserId() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getForeignUserId());
    }
    // The state is stored as converter text; the swiped-state SQL compares against that text.
    final String _tmp = converters.fromRelationState(entity.getState());
    if (_tmp == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, _tmp);
    }
    // Positions 5 to 19 take the user's fields, which the readers later read back into a new User.
    final User _tmpUser = entity.getUser();
    if (_tmpUser.getId() == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, _tmpUser.getId());
    }
    if (_tmpUser.getUsername() == null) {
      statement.bindNull(6);
    } else {
      statement.bindString(6, _tmpUser.getUsername());
    }
    // Gender, images and both relation states go through the converter, so readers must use the
    // matching to-methods.
    final String _tmp_1 = converters.fromGender(_tmpUser.getGender());
    if (_tmp_1 == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, _tmp_1);
    }
    if (_tmpUser.getBirthday() == null) {
      statement.bindNull(8);
    } else {
      statement.bindString(8, _tmpUser.getBirthday());
    }
    if (_tmpUser.getCountry() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, _tmpUser.getCountry());
    }
    if (_tmpUser.getCity() == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, _tmpUser.getCity());
    }
    if (_tmpUser.getDistance() == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, _tmpUser.getDistance());
    }
    // The whole image list is written as one text value.
    final String _tmp_2 = converters.fromImages(_tmpUser.getImages());
    if (_tmp_2 == null) {
      statement.bindNull(12);
    } else {
      statement.bindString(12, _tmp_2);
    }
    // true is stored as 1 and false as 0, which readers turn back with != 0.
    final int _tmp_3 = _tmpUser.isOnline() ? 1 : 0;
    statement.bindLong(13, _tmp_3);
    // The user's relation and favorite are written with the same state converter as the item's
    // state.
    final String _tmp_4 = converters.fromRelationState(_tmpUser.getRelation());
    if (_tmp_4 == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, _tmp_4);
    }
    final String _tmp_5 = converters.fromRelationState(_tmpUser.getFavorite());
    if (_tmp_5 == null) {
      statement.bindNull(15);
    } else {
      statement.bindString(15, _tmp_5);
    }
    // The four flags fill positions 16 to 19 in column order: support, booster, thor, cam.
    final int _tmp_6 = _tmpUser.getSupport() ? 1 : 0;
    statement.bindLong(16, _tmp_6);
    final int _tmp_7 = _tmpUser.getBooster() ? 1 : 0;
    statement.bindLong(17, _tmp_7);
    final int _tmp_8 = _tmpUser.getThor() ? 1 : 0;
    statement.bindLong(18, _tmp_8);
    final int _tmp_9 = _tmpUser.getCam() ? 1 : 0;
    statement.bindLong(19, _tmp_9);
  }

  /**
   * Same 19 bindings as bindRelationItem, then ownId again at position 20 for the WHERE clause.
   * Both binders must change together when a column is added.
   */
  private void bindRelationItemForUpdate(final SupportSQLiteStatement statement, final RelationItem entity) {
    // Position 1 sets the ownId column itself; since position 20 holds the same value, the key
    // stays unchanged.
    statement.bindLong(1, entity.getOwnId());
    statement.bindLong(2, entity.getTimestamp());
    if (entity.getForeignUserId() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getForeignUserId());
    }
    final String _tmp = converters.fromRelationState(entity.getState());
    if (_tmp == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, _tmp);
    }
    // As in the insert binder, a null user throws here before anything runs.
    final User _tmpUser = entity.getUser();
    if (_tmpUser.getId() == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, _tmpUser.getId());
    }
    if (_tmpUser.getUsername() == null) {
      statement.bindNull(6);
    } else {
      statement.bindString(6, _tmpUser.getUsername());
    }
    final String _tmp_1 = converters.fromGender(_tmpUser.getGender());
    if (_tmp_1 == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, _tmp_1);
    }
    if (_tmpUser.getBirthday() == null) {
      statement.bindNull(8);
    } else {
      statement.bindString(8, _tmpUser.getBirthday());
    }
    if (_tmpUser.getCountry() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, _tmpUser.getCountry());
    }
    if (_tmpUser.getCity() == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, _tmpUser.getCity());
    }
    if (_tmpUser.getDistance() == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, _tmpUser.getDistance());
    }
    final String _tmp_2 = converters.fromImages(_tmpUser.getImages());
    if (_tmp_2 == null) {
      statement.bindNull(12);
    } else {
      statement.bindString(12, _tmp_2);
    }
    final int _tmp_3 = _tmpUser.isOnline() ? 1 : 0;
    statement.bindLong(13, _tmp_3);
    final String _tmp_4 = converters.fromRelationState(_tmpUser.getRelation());
    if (_tmp_4 == null) {
      statement.bindNull(14);
    } else {
      statement.bindString(14, _tmp_4);
    }
    final String _tmp_5 = converters.fromRelationState(_tmpUser.getFavorite());
    if (_tmp_5 == null) {
      statement.bindNull(15);
    } else {
      statement.bindString(15, _tmp_5);
    }
    final int _tmp_6 = _tmpUser.getSupport() ? 1 : 0;
    statement.bindLong(16, _tmp_6);
    final int _tmp_7 = _tmpUser.getBooster() ? 1 : 0;
    statement.bindLong(17, _tmp_7);
    final int _tmp_8 = _tmpUser.getThor() ? 1 : 0;
    statement.bindLong(18, _tmp_8);
    final int _tmp_9 = _tmpUser.getCam() ? 1 : 0;
    statement.bindLong(19, _tmp_9);
    // Picks the row to update; an ownId with no matching row leaves the table unchanged.
    statement.bindLong(20, entity.getOwnId());
  }
}
