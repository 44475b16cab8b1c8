/*
 * Keeps a short most-recent-first list of package names in SQLite. addEntry deletes any existing
 * row for the package and inserts a new one, so its autoincrement id becomes the highest and it
 * sorts first. getEntries reads rows by descending id and, as a side effect of reading, deletes
 * all but the newest six rows from both the table and the returned list.
 */
package com.torvelia.photato.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class RecentSharedApp {
	private static final String TABLE_NAME = "RecentSharedApps";
	private static final String FIELD_ID = "id";
	private static final String FIELD_PACKAGE_NAME = "package_name";

	private long id;
	private String packageName;
	
	public String getPackageName() {
		return packageName;
	}
	
	public RecentSharedApp(long id, String packageName) {
		this.id = id;
		this.packageName = packageName;
	}

	/**
	 * The table has only an id and a package name; there is no uniqueness constraint, so
	 * addEntry's delete is what keeps one row per package.
	 */
	public static void createTable26(SQLiteDatabase db) {
		String createStatement = "create table "+TABLE_NAME+" ("+
				FIELD_ID+" integer primary key autoincrement,"+
				FIELD_PACKAGE_NAME+" varchar(255))";
		db.execSQL(createStatement);
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static ArrayList<RecentSharedApp> getEntries(SQLiteOpenHelper db) {
		ArrayList<RecentSharedApp> sharedApps = new ArrayList<RecentSharedApp>();
		// Descending id puts the newest insert first, which works because addEntry reinserts
		// instead of updating.
		String sql = "select * from "+TABLE_NAME+" order by "+FIELD_ID+" desc";

		Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		}
		else {
			do {
				long id = cursor.getLong(0);
				String packageName = cursor.getString(1);
				sharedApps.add(new RecentSharedApp(id, packageName));
			}
			while (cursor.moveToNext());
			cursor.close();
			
			// keep only the 6 most recent apps, delete the rest
			for (int i = 6; i < sharedApps.size(); i++) {
				RecentSharedApp app = sharedApps.get(i);
				deleteApp(db, app);
				i--;
				// RecentSharedApp does not override equals, so remove matches this exact instance.
				sharedApps.remove(app);
			}
		}

		return sharedApps;
	}

	private static void deleteApp(SQLiteOpenHelper db, RecentSharedApp app) {
		String sql = "delete from "+TABLE_NAME+" where "+FIELD_ID+"="+app.id;
		db.getWritableDatabase().execSQL(sql);
	}
	
	public static void addEntry(SQLiteOpenHelper db, String packageName) {
		// Moves a package to the top by deleting it first; this delete runs outside the insert's
		// transaction, so a failed insert leaves the package absent.
		String sql = "delete from "+TABLE_NAME+" where "+FIELD_PACKAGE_NAME+"=?";
		db.getWritableDatabase().execSQL(sql, new Object[]{packageName});
		
		sql = "insert into "+TABLE_NAME+" ("+FIELD_PACKAGE_NAME+") values (?)";
		
		SQLiteDatabase wdb = db.getWritableDatabase();
		wdb.beginTransaction();
		SQLiteStatement stmt = wdb.compileStatement(sql);
		try {
			stmt.bindString(1, packageName);
			stmt.execute();
			stmt.clearBindings();
			
			wdb.setTransactionSuccessful();
		} finally {
			stmt.close();
			wdb.endTransaction();
		}
	}
}
