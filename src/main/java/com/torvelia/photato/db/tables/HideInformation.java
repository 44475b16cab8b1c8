/*
 * Maps rows of a SQLite table that pairs a hidden file's name with the full path it came from, and
 * reads and writes those rows through a SQLiteOpenHelper. createTable27 builds the table plus an
 * index on the hidden name. getEntries and getEntry read columns by position (id, hidden name,
 * original path), so the column order in the create statement must match those reads. addEntry and
 * addEntries insert inside a transaction, and delete removes one row by the id the instance was
 * loaded with.
 */
package com.torvelia.photato.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class HideInformation {
	private static final String TABLE_NAME = "HideInformation";
	private static final String FIELD_ID = "id";
	private static final String FIELD_HIDDEN_FILENAME = "hidden_filename";
	private static final String FIELD_ORIGINAL_FULL_PATH = "original_full_path";

	/**
	 * Stays 0 when the two-argument constructor is used; SQLite autoincrement ids start at 1, so
	 * delete on such an instance matches no row.
	 */
	private long id;
	private String hiddenFilename;
	private String originalFullPath;

	public String getOriginalFullPath() {
		return originalFullPath;
	}

	public static void createTable27(SQLiteDatabase db) {
		String createStatement = "create table "+TABLE_NAME+" ("+
				FIELD_ID+" integer primary key autoincrement,"+
				FIELD_HIDDEN_FILENAME+" varchar(255),"+
				FIELD_ORIGINAL_FULL_PATH+" text)";
		db.execSQL(createStatement);

		// The index takes the column's name and serves the equality lookup in getEntry.
		createStatement = "create index "+FIELD_HIDDEN_FILENAME+" on "+TABLE_NAME+"("+FIELD_HIDDEN_FILENAME+")";
		db.execSQL(createStatement);
	}

	/**
	 * Does nothing for any version pair, so the table keeps the layout createTable27 gives it.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public HideInformation(long id, String hiddenFilename, String originalFullPath) {
		this.id = id;
		this.hiddenFilename = hiddenFilename;
		this.originalFullPath = originalFullPath;
	}

	/**
	 * Builds an unsaved entry for addEntries, which reads only the two strings and ignores id.
	 */
	public HideInformation(String hiddenFilename, String originalFullPath) {
		this.hiddenFilename = hiddenFilename;
		this.originalFullPath = originalFullPath;
	}

	public static ArrayList<HideInformation> getEntries(SQLiteOpenHelper db) {
		ArrayList<HideInformation> hiddenFiles = new ArrayList<HideInformation>();

		String sql = "select * from "+TABLE_NAME;

		Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
		// An empty table closes the cursor and returns an empty list, never null.
		if (cursor.moveToFirst() == false) {
			cursor.close();
		}
		else {
			do {
				long id = cursor.getLong(0);
				String hiddenFilename = cursor.getString(1);
				String originalFullPath = cursor.getString(2);

				hiddenFiles.add(new HideInformation(id, hiddenFilename, originalFullPath));
			}
			while (cursor.moveToNext());
			cursor.close();
		}

		return hiddenFiles;
	}

	/**
	 * Returns the first matching row, or null when none matches; the schema allows duplicate
	 * hidden names, and any after the first are ignored.
	 */
	public static HideInformation getEntry(SQLiteOpenHelper db, String hiddenFilename) {
		HideInformation information = null;
		String sql = "select * from "+TABLE_NAME+" where "+FIELD_HIDDEN_FILENAME+"=?";

		// String.valueOf turns a null name into the literal text "null" rather than binding a SQL
		// null.
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(hiddenFilename)});
		if (cursor.moveToFirst() == false) {
			cursor.close();
		}
		else {
			long id = cursor.getLong(0);
			String filename = cursor.getString(1);
			String originalFullPath = cursor.getString(2);
			cursor.close();
			information = new HideInformation(id, filename, originalFullPath);
		}

		return information;
	}

	public static void addEntry(SQLiteOpenHelper db, String hiddenFilename, String originalFullPath) {
		String sql = "insert into "+TABLE_NAME+" ("+FIELD_HIDDEN_FILENAME+","+FIELD_ORIGINAL_FULL_PATH+") values (?,?)";

		// The insert commits only if setTransactionSuccessful is reached; if a bind or execute
		// throws, endTransaction in the finally block rolls back, and bindString rejects null, so
		// both strings must be non-null.
		SQLiteDatabase wdb = db.getWritableDatabase();
		wdb.beginTransaction();
		SQLiteStatement stmt = wdb.compileStatement(sql);
		try {
			stmt.bindString(1, hiddenFilename);
			stmt.bindString(2, originalFullPath);
			stmt.execute();
			stmt.clearBindings();

			wdb.setTransactionSuccessful();
		} finally {
			stmt.close();
			wdb.endTransaction();
		}
	}

	public static void addEntries(SQLiteOpenHelper db, ArrayList<HideInformation> hiddenFiles) {
		String sql = "insert into "+TABLE_NAME+" ("+FIELD_HIDDEN_FILENAME+","+FIELD_ORIGINAL_FULL_PATH+") values (?,?)";

		SQLiteDatabase wdb = db.getWritableDatabase();
		wdb.beginTransaction();
		// The statement is compiled once and rebound for each row, so every row of the list goes
		// into one transaction.
		SQLiteStatement stmt = wdb.compileStatement(sql);
		try {
			for (HideInformation h : hiddenFiles) {
				stmt.bindString(1, h.hiddenFilename);
				stmt.bindString(2, h.originalFullPath);
				stmt.execute();
				stmt.clearBindings();
			}

			// Reached only after every row has executed, so a failure on any row rolls back the
			// whole batch; an empty list commits nothing.
			wdb.setTransactionSuccessful();
		} finally {
			stmt.close();
			wdb.endTransaction();
		}
	}

	public void delete(SQLiteOpenHelper db) {
		// The id is a long, so concatenating it cannot break the SQL text.
		String sql = "delete from "+TABLE_NAME+" where "+FIELD_ID+"="+id;
		db.getWritableDatabase().execSQL(sql);
	}
}
