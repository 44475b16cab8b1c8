/*
 * Stores titled paths with the time they were added and expires them after five days. addEntry
 * stamps each row with the current wall-clock milliseconds. getEntries first deletes rows older
 * than five days, then reads the rest newest first by id, mapping columns by position (id, title,
 * path, created time). Reading therefore also writes, so it opens a writable database.
 */
package com.torvelia.photato.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;

public class SharedLinks {
	private static final String TABLE_NAME = "SharedLinks";
	private static final String FIELD_ID = "id";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_PATH = "path";
	private static final String FIELD_CREATED_TIME = "created_time";

	private long id;
	private String title;
	private String path;
	private long createdTime;

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public SharedLinks(long id, String title, String path, long createdTime) {
		this.id = id;
		this.title = title;
		this.path = path;
		this.createdTime = createdTime;
	}

	public static void createTable26(SQLiteDatabase db) {
		String createStatement = "create table "+TABLE_NAME+" ("+
				FIELD_ID+" integer primary key autoincrement,"+
				FIELD_TITLE+" varchar(255),"+
				FIELD_PATH+" varchar(255),"+
				FIELD_CREATED_TIME+" long)";
		db.execSQL(createStatement);
		
		// The index on created time serves the range delete in getEntries.
		createStatement = "create index "+FIELD_CREATED_TIME+" on "+TABLE_NAME+"("+FIELD_CREATED_TIME+")";
		db.execSQL(createStatement);
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static ArrayList<SharedLinks> getEntries(SQLiteOpenHelper db) {
		ArrayList<SharedLinks> sharedLinks = new ArrayList<SharedLinks>();
		
		Calendar now = Calendar.getInstance();
		// Five days is 1000*60*60*24*5 = 432,000,000 ms; the L suffixes keep the product in long
		// arithmetic.
		long exceededTimeInMillis = now.getTimeInMillis() - ((1000L * 60L * 60L * 24L * 5L));

		// Strict less-than, so a row exactly five days old survives this call and goes on the
		// next.
		String sql = "delete from "+TABLE_NAME+" where "+FIELD_CREATED_TIME+"<"+Long.toString(exceededTimeInMillis);
		db.getWritableDatabase().execSQL(sql);
		
		// Newest insert first, since ids only grow.
		sql = "select * from "+TABLE_NAME+" order by "+FIELD_ID+" desc";

		Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		}
		else {
			do {
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				String path = cursor.getString(2);
				long createdTime = cursor.getLong(3);
				sharedLinks.add(new SharedLinks(id, title, path, createdTime));
			}
			while (cursor.moveToNext());
			cursor.close();
		}

		return sharedLinks;
	}

	public static void addEntry(SQLiteOpenHelper db, String title, String path) {
		String sql = "insert into "+TABLE_NAME+" ("+FIELD_TITLE+","+FIELD_PATH+","+FIELD_CREATED_TIME+") values (?,?,?)";

		SQLiteDatabase wdb = db.getWritableDatabase();
		wdb.beginTransaction();
		SQLiteStatement stmt = wdb.compileStatement(sql);
		try {
			stmt.bindString(1, title);
			stmt.bindString(2, path);
			// The device clock at insert time is the age reference, so changing the clock shifts
			// when a row expires.
			stmt.bindLong(3, Calendar.getInstance().getTimeInMillis());
			stmt.execute();
			stmt.clearBindings();
			
			wdb.setTransactionSuccessful();
		} finally {
			stmt.close();
			wdb.endTransaction();
		}
	}
}
