/*
 * Keeps a SQLite table keyed by path that stores each file's last-modified time when it was
 * recorded, so a later scan can tell whether the file changed since. isChanged compares that
 * stored time with the file's current one. setScanned inserts or replaces the row, so recording a
 * file again updates its time instead of failing on the primary key.
 */
package org.norlara.globaltagfixer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Paths already scanned and found to be no target, with their last-modified times.
 */
public class ScannedDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "scanned.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "scanned";
	private static final String PATH = "path";
	private static final String MODIFIED = "modified";

	public ScannedDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + PATH + " TEXT PRIMARY KEY, " + MODIFIED + " INTEGER NOT NULL)");
	}

	/**
	 * With DATABASE_VERSION at 1 there is nothing to migrate, so this stays empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** True when the path has no row or the stored time is not the file's. */
	public boolean isChanged(File file) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { MODIFIED }, PATH + " = ?",
			new String[] { file.getPath() }, null, null, null);
		try {
			// E.g. a file rewritten after it was recorded has a new lastModified and counts as
			// changed; a path with no row also counts as changed, so it is scanned.
			return !c.moveToFirst() || c.getLong(0) != file.lastModified();
		}
		finally {
			// Closed in finally so the cursor is released even when reading it throws.
			c.close();
		}
	}

	public void setScanned(File file) {
		ContentValues values = new ContentValues();
		values.put(PATH, file.getPath());
		values.put(MODIFIED, file.lastModified());
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
