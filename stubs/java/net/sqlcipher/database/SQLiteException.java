// Stand-in for SQLCipher for Android (net.sqlcipher.database): see SQLiteDatabase.
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
	public SQLiteException(String message) {
		super(message);
	}
}
