/*
 * Opens the app's SQLite database at schema version 27 and creates or migrates its four tables. A
 * fresh install creates each table in its current layout. An upgrade first creates the tables the
 * old version lacked, then lets each table class apply its own changes.
 */
package com.torvelia.photato.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvelia.photato.db.tables.HideInformation;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.db.tables.RecentSharedApp;
import com.torvelia.photato.db.tables.SharedLinks;

public class S3MySQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "PhotatoDB";
	private static final int DATABASE_VERSION = 27;

	public S3MySQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		PhotoInfo.createTable26(db);
		SharedLinks.createTable26(db);
		RecentSharedApp.createTable26(db);
		HideInformation.createTable27(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 25 database has none of the three tables added in 26 and 27, and a version 26
		// one lacks the hide table, so they are created before the upgrade calls below touch them.
		if (oldVersion == 25) {
			SharedLinks.createTable26(db);
			RecentSharedApp.createTable26(db);
			HideInformation.createTable27(db);
		} else if ( oldVersion == 26 ) {
			HideInformation.createTable27(db);
		}
		PhotoInfo.upgrade(db, oldVersion, newVersion);
		SharedLinks.upgrade(db, oldVersion, newVersion);
		RecentSharedApp.upgrade(db, oldVersion, newVersion);
		HideInformation.upgrade(db, oldVersion, newVersion);
	}
}
