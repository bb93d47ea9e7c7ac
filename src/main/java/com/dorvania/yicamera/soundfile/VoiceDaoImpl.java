/*
 * Implements VoiceStore over a Room database for rows of the _voice table, mapping each Voice
 * field to one column. Three statement adapters, built once in the constructor, turn a Voice into
 * an insert, a delete by id or an update by id. Each write method runs its adapter inside its own
 * transaction. getAllVoice returns a Single that runs its query on each subscription and builds
 * Voice objects from the cursor.
 */
package com.dorvania.yicamera.soundfile;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class VoiceDaoImpl implements VoiceStore {
	private final RoomDatabase __db;
	
	/**
	 * INSERT OR REPLACE means a Voice whose id already exists overwrites that row instead of
	 * failing.
	 */
	private final EntityInsertionAdapter<Voice> __insertionAdapterOfVoice;
	
	private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVoice;
	
	private final EntityDeletionOrUpdateAdapter __updateAdapterOfVoice;
	
	public VoiceDaoImpl(RoomDatabase __db) {
		this.__db = __db;
		// bind fills the nine placeholders in column order; string fields bind SQL NULL when null,
		// while id, length, createTime and fileSize are always bound as numbers.
		this.__insertionAdapterOfVoice = new EntityInsertionAdapter<Voice>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `_voice`(`id`,`name`,`length`,`url`,`userid`,`path`,`createTime`,`description`,`fileSize`) VALUES (?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Voice value) {
				stmt.bindLong(1, value.getId());
				if (value.getName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getName());
				}
				stmt.bindLong(3, value.getLength());
				if (value.getUrl() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getUrl());
				}
				if (value.getUserid() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getUserid());
				}
				if (value.getPath() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getPath());
				}
				stmt.bindLong(7, value.getCreateTime());
				if (value.getDescription() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getDescription());
				}
				stmt.bindLong(9, value.getFileSize());
			}
		};
		this.__deletionAdapterOfVoice = new EntityDeletionOrUpdateAdapter<Voice>(__db) {
			@Override
			public String createQuery() {
				// Only the id matters for deletion; a Voice whose id has no row deletes nothing.
				return "DELETE FROM `_voice` WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Voice value) {
				stmt.bindLong(1, value.getId());
			}
		};
		this.__updateAdapterOfVoice = new EntityDeletionOrUpdateAdapter<Voice>(__db) {
			@Override
			public String createQuery() {
				// Every column is rewritten and the row is matched by id, which is bound again as
				// the tenth parameter; with OR ABORT a constraint violation aborts the statement.
				return "UPDATE OR ABORT `_voice` SET `id` = ?,`name` = ?,`length` = ?,`url` = ?,`userid` = ?,`path` = ?,`createTime` = ?,`description` = ?,`fileSize` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Voice value) {
				stmt.bindLong(1, value.getId());
				if (value.getName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getName());
				}
				stmt.bindLong(3, value.getLength());
				if (value.getUrl() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getUrl());
				}
				if (value.getUserid() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getUserid());
				}
				if (value.getPath() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getPath());
				}
				stmt.bindLong(7, value.getCreateTime());
				if (value.getDescription() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getDescription());
				}
				stmt.bindLong(9, value.getFileSize());
				stmt.bindLong(10, value.getId());
			}
		};
	}
	
	
	@Override
	public void insertVoice(Voice voice) {
		// Throws when called inside a suspending transaction. If the adapter throws,
		// endTransaction runs without setTransactionSuccessful, so the write rolls back.
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			this.__insertionAdapterOfVoice.insert(voice);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
	@Override
	public void deleteVoiceRecord(Voice voice) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// handle binds the id and executes the delete.
			this.__deletionAdapterOfVoice.handle(voice);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
		
	}
	@Override
	public void updateVoiceRecord(Voice voice) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			this.__updateAdapterOfVoice.handle(voice);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
	@Override
	public Single<List<Voice>> getAllVoice(String userid) {
		final String _sql = "select * from _voice where userid = ?";
	    // Acquires a pooled query with one argument slot; the callable's finalize returns it to
	    // the pool.
	    final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
	    int _argIndex = 1;
	    // A null userid binds SQL NULL, and because userid = NULL is never true in SQL, that call
	    // yields an empty list.
	    if (userid == null) {
	      query.bindNull(_argIndex);
	    } else {
	      query.bindString(_argIndex, userid);
	    }
	    // Nothing runs until subscription; the query then runs on the subscribing thread unless
	    // subscribeOn moves it, and each subscription re-reads the table.
	    return Single.fromCallable(new Callable<List<Voice>>() {
	      @Override
	      public List<Voice> call() throws Exception {
	        final Cursor _cursor = DBUtil.query(__db, query, false);
	        try {
	          // Column positions are looked up by name, so select * works in any column order; a
	          // missing column throws.
	          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
	          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
	          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
	          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
	          final int _cursorIndexOfUserid = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
	          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
	          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
	          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
	          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
	          // Sized from the row count, so the list never needs to grow.
	          final List<Voice> _result = new ArrayList<Voice>(_cursor.getCount());
	          while(_cursor.moveToNext()) {
	            final Voice _item;
	            _item = new Voice();
	            final long _tmpId;
	            _tmpId = _cursor.getLong(_cursorIndexOfId);
	            _item.setId(_tmpId);
	            final String _tmpName;
	            _tmpName = _cursor.getString(_cursorIndexOfName);
	            _item.setName(_tmpName);
	            final int _tmpLength;
	            _tmpLength = _cursor.getInt(_cursorIndexOfLength);
	            _item.setLength(_tmpLength);
	            final String _tmpUrl;
	            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
	            _item.setUrl(_tmpUrl);
	            final String _tmpUserid;
	            _tmpUserid = _cursor.getString(_cursorIndexOfUserid);
	            _item.setUserid(_tmpUserid);
	            final String _tmpPath;
	            _tmpPath = _cursor.getString(_cursorIndexOfPath);
	            _item.setPath(_tmpPath);
	            final long _tmpCreateTime;
	            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
	            _item.setCreateTime(_tmpCreateTime);
	            final String _tmpDescription;
	            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
	            _item.setDescription(_tmpDescription);
	            final int _tmpFileSize;
	            _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
	            _item.setFileSize(_tmpFileSize);
	            _result.add(_item);
	          }
	          return _result;
	        } finally {
	          // Closes the cursor even when reading a row throws.
	          _cursor.close();
	        }
	      }
	      @Override
	      protected void finalize() {
	        query.release();
	      }
	    });
	}

}
