// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library loads on Android only:
// the members the app calls, handed on to android.database.sqlite. The database is not encrypted.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
	public SQLException(String message) {
		super(message);
	}
}
