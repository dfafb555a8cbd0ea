// Stand-in for SQLCipher for Android (net.sqlcipher.database), whose native library loads on
// Android only: the members the app calls, handed on to android.database.sqlite. The key is taken
// and not used, so the database is not encrypted.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class SQLiteDatabase {
	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native library here; the platform's SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		return db.replace(table, nullColumnHack, values);
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
}
