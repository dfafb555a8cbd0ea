/*
 * Keeps the app's content (menus, articles, files looked up by URL, key/value data and settings)
 * in a SQLCipher-encrypted database whose key is derived from a hash of the app's signing
 * certificate. All methods share the single database handle, which the constructor leaves null, so
 * openDatabase must run before any other method. After that, most methods reopen a closed handle
 * themselves, but getArticle and getArticlePreview do not. getMenus builds the menu list from the
 * menu table with badge data from the data table and caches it in cachedMenus, which the writes
 * that affect menus clear. Most read methods log or swallow errors and return empty, partial or
 * placeholder results instead of throwing.
 */
package com.dalronia.mapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.dalronia.mapp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONObject;

public final class ContentStore {
	/**
	 * Null until openDatabase runs, then replaced whenever a closed handle is reopened.
	 */
	public SQLiteDatabase database;
	public AppDatabaseHelper databaseHelper;
	private Context context;
	/**
	 * The same name goes to the helper and to deleteDatabase, so deleting it removes exactly the
	 * file the helper opens.
	 */
	private String dbName = "db";
	/**
	 * Null means the menu list must be rebuilt from the database on the next getMenus call.
	 */
	ArrayList<MenuEntry> cachedMenus = null;

	/**
	 * loadLibs loads SQLCipher's native libraries before the helper is created; no database is
	 * opened here.
	 */
	public ContentStore(Context context) {
		this.context = context;
		SQLiteDatabase.loadLibs(context);
		databaseHelper = new AppDatabaseHelper(context, dbName);
	}

	/**
	 * Opens only when there is no handle or it is closed. If the existing file cannot be opened
	 * with the derived key, the file and all its content are deleted and an empty database is
	 * opened instead. A build signed with a different certificate derives a different key and can
	 * end up on that path.
	 */
	public final void openDatabase() {
		// the database key is derived from the app's signing certificate
		String cryptPwd = com.dalronia.mapp.HashUtil.derivePassword(getSignatureHash() + "133");

		try {
			if (database == null) {
				database = databaseHelper.getWritableDatabase(cryptPwd);
			} else if (!database.isOpen()) {
				database = databaseHelper.getWritableDatabase(cryptPwd);
			}
		} catch (SQLiteException sqliteException) {
			// database cannot be opened with this key: start over with a fresh one
			try {
				// The helper is closed first so that it holds no handle to the file being deleted.
				databaseHelper.close();
				context.deleteDatabase(dbName);
				database = databaseHelper.getWritableDatabase(cryptPwd);
			} catch (SQLException sqlException) {
				com.dalronia.mapp.AppLog.logException(sqlException);
				// Failing a second time is logged and rethrown, leaving database as it was.
				throw sqlException;
			}
		}
	}

	/**
	 * Parses the first signature as an X.509 certificate and returns the SHA-1 digest of its
	 * encoding as hex, or null if digesting fails.
	 */
	private String getSignatureHash() {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Signature[] signatures = packageInfo.signatures;
		// Only the first signer is used, so any extra signatures do not change the key.
		byte[] cert = signatures[0].toByteArray();

		InputStream input = new ByteArrayInputStream(cert);

		CertificateFactory cf = null;

		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			e.printStackTrace();
		}

		X509Certificate c = null;

		try {
			c = (X509Certificate) cf.generateCertificate(input);
		}

		catch (CertificateException e) {
			e.printStackTrace();
		}

		String hexString = null;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// The digest covers the whole encoded certificate, not only its public key.
			byte[] publicKey = md.digest(c.getEncoded());
			hexString = com.dalronia.mapp.HashUtil.toHexString(publicKey);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		return hexString;
	}

	/**
	 * The cache is cleared because its entries came from the deleted file. openDatabase then opens
	 * a new file under the same key.
	 */
	private void recreateDatabase() {
		databaseHelper.close();
		context.deleteDatabase(dbName);
		cachedMenus = null;
		openDatabase();
	}

	/**
	 * Replaces the entire menu table inside one transaction. If any row throws, the exception is
	 * logged, setTransactionSuccessful is skipped and endTransaction rolls back, so the old menu
	 * rows and the cache stay as they were.
	 */
	public final void saveMenu(List<MenuEntry> menuItems) {
		if (!database.isOpen()) {
			openDatabase();
		}

		try {

			database.beginTransaction();
			database.execSQL("DELETE FROM menu");

			for (int i = 0; i < menuItems.size(); i++) {
				MenuEntry me = menuItems.get(i);

				ContentValues cv = new ContentValues();
				cv.put("id", me.menuId);
				cv.put("updated", me.updated);
				cv.put("title", me.title);
				cv.put("parent_menu_id", me.parentMenuId);

				if (me.picture != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					me.picture.compress(Bitmap.CompressFormat.PNG, 100, baos);
					// The bitmap is stored as Base64 text of a lossless PNG.
					cv.put("picture", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
				} else {
					// A menu without a picture gets an empty string in the picture column rather
					// than NULL.
					cv.put("picture", "");
				}

				cv.put("count", me.count);
				cv.put("hint", me.hint);
				cv.put("sortorder", me.sortOrder);
				// replace overwrites a row on a key conflict instead of failing the whole
				// transaction.
				database.replace("menu", null, cv);
			}

			database.setTransactionSuccessful();
			// The cache is dropped only once the new rows are committed.
			this.cachedMenus = null;
		} catch (Exception ex) {
			com.dalronia.mapp.AppLog.logException(ex);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Selects only the preview column and builds an Article from it. If several rows match, the
	 * last wins. It returns null when no row exists or the query throws.
	 */
	public final Article getArticlePreview(long articleId) {
		Article ret = null;

		try {
			Cursor c = database.rawQuery("SELECT preview FROM article WHERE id=" + articleId, null);

			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ret = articleFromCursor(c);
				}

				c.close();
			}
		} catch (Exception e) {
			com.dalronia.mapp.AppLog.logMessage(e.getLocalizedMessage());
		}

		return ret;
	}

	/**
	 * Works in two phases: first the metadata row, then the content column in chunks. If the first
	 * query throws, null is returned at once. If no row matches, setting content on the null
	 * result fails, the failure is logged, and null is returned.
	 */
	public final Article getArticle(long articleId) {
		Article ret = null;
		try {
			Cursor c = database.rawQuery("SELECT id,updated,visibility,title,preview,params,searchterm FROM article WHERE id=" + articleId, null);

			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ret = articleFromCursor(c);
				}

				c.close();
			}
		} catch (Exception e) {
			com.dalronia.mapp.AppLog.logMessage(e.getLocalizedMessage());
			return ret;
		}

		try {

			// the content is read in chunks of 1024000 characters until a shorter chunk arrives
			StringBuilder contents = new StringBuilder();
			// SQLite's substr is 1-based. A 2,500,000-character content gives chunks of 1,024,000
			// (start 1), 1,024,000 (start 1,024,001) and 452,000 (start 2,048,001). The loop stops
			// because the last length differs from 1,024,000. A content of exactly 2,048,000
			// characters ends on a third, empty chunk.
			int start = 1;
			int max = 1024000;

			while (max == 1024000) {
				Cursor c = database.rawQuery("SELECT substr(content," + start + ",1024000) as content FROM article WHERE id=" + articleId, null);

				if (c == null || c.getCount() == 0) {
					break;
				}

				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					max = c.getString(0).length();
					start = start + max;
					contents.append(c.getString(0));
				}

				c.close();
			}

			ret.content = contents.toString();

		} catch (Exception e) {
			com.dalronia.mapp.AppLog.logMessage(e.getLocalizedMessage());
		}

		return ret;

	}

	/**
	 * Joins the updated values of all menus in id order with commas and hashes the result; for
	 * example "a" and "b" give the hash of "a,b". The id ordering keeps the string stable for the
	 * same rows. An empty table hashes the empty string.
	 */
	public final String getMenuUpdatedHash() {
		if (!database.isOpen()) {
			openDatabase();
		}

		String md5s = "";

		Cursor c = database.rawQuery("SELECT updated FROM menu ORDER BY id", null);

		if (c != null) {

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				try {
					md5s = md5s + c.getString(0) + ",";
				} catch (Exception ex) {
					com.dalronia.mapp.AppLog.logException(ex);
				}
			}

			c.close();
		}


		if (md5s.length() > 0) {
			// Removes the trailing comma left by the loop.
			md5s = md5s.substring(0, md5s.length() - 1);
		}

		return com.dalronia.mapp.HashUtil.hashString(md5s);
	}

	/**
	 * Looks up the exact URL through a bound parameter. The stored mimetype is used unless it is
	 * empty or unreadable. If no row matches or anything throws, the response has an empty body
	 * and the octet-stream type. The encoding passed is always "UTF-8".
	 */
	public final WebResourceResponse loadUrlFile(String url) {
		byte[] bytearr = new byte[0];
		String mimetype = "application/octet-stream";

		try {

			if (!database.isOpen()) {
				openDatabase();
			}

			Cursor c = database.rawQuery("SELECT rawdata,mimetype FROM urlfiles WHERE url=?", new String[] {url});

			if (c != null) {

				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

					bytearr = c.getBlob(0);

					try {
						if (!c.getString(1).equals("")) {
							mimetype = c.getString(1);
						}
					} catch (Exception ex) {
						// keep the default mimetype
					}
				}

				c.close();
			}

		} catch (Exception ex) {
			// an empty response is returned
		}

		InputStream inputStream = new ByteArrayInputStream(bytearr);
		return new WebResourceResponse(mimetype, "UTF-8", inputStream);
	}

	/**
	 * Lists every stored URL, in no specified order.
	 */
	public final ArrayList<String> getUrlFileList() {
		ArrayList<String> ret = new ArrayList<String>();

		try {
			if (!database.isOpen()) {
				openDatabase();
			}

			Cursor c = database.rawQuery("SELECT url FROM urlfiles", new String[0]);

			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ret.add(c.getString(0));
				}

				c.close();
			}
		} catch (Exception ex) {
			// an incomplete list is returned
		}

		return ret;
	}

	/**
	 * Maps each varname to its updated value. JSONObject.put overwrites, so a repeated key keeps
	 * its last value.
	 */
	public final JSONObject getDataUpdates() {
		JSONObject data = new JSONObject();

		if (!database.isOpen()) {
			openDatabase();
		}

		Cursor c = database.rawQuery("SELECT varname,updated FROM data", null);

		if (c != null) {

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				try {
					data.put(c.getString(0), c.getString(1));
				} catch (Exception ex) {
					com.dalronia.mapp.AppLog.logException(ex);
				}
			}

			c.close();
		}

		return data;
	}

	/**
	 * Maps each article id, read as a string, to its updated value.
	 */
	public final JSONObject getArticleUpdates() {
		JSONObject data = new JSONObject();

		if (!database.isOpen()) {
			openDatabase();
		}

		Cursor c = database.rawQuery("SELECT id,updated FROM article", null);

		if (c != null) {

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				try {
					data.put(c.getString(0), c.getString(1));
				} catch (Exception ex) {
					com.dalronia.mapp.AppLog.logException(ex);
				}
			}

			c.close();
		}

		return data;
	}

	/**
	 * Maps each urlfiles id to its updated value, in the same form as getArticleUpdates.
	 */
	public final JSONObject getUrlFileUpdates() {
		JSONObject data = new JSONObject();

		if (!database.isOpen()) {
			openDatabase();
		}

		Cursor c = database.rawQuery("SELECT id,updated FROM urlfiles", null);

		if (c != null) {

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				try {
					data.put(c.getString(0), c.getString(1));
				} catch (Exception ex) {
					com.dalronia.mapp.AppLog.logException(ex);
				}
			}

			c.close();
		}

		return data;
	}

	/**
	 * Matches the term anywhere in searchterm, newest id first. Any % or _ inside the term also
	 * act as LIKE wildcards. Only id and title are loaded into each Article. An empty match yields
	 * one placeholder entry that is not fullscreen.
	 */
	public final ArrayList<Article> searchArticles(String term) {
		ArrayList<Article> results = new ArrayList<Article>();

		try {
			if (!database.isOpen()) {
				openDatabase();
			}

			String sqlSearchTerm = "%" + term + "%";
			Cursor c = database.rawQuery("SELECT id,title FROM article WHERE searchterm like ? ORDER BY ID DESC", new String[] {sqlSearchTerm});

			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					results.add(articleFromCursor(c));
				}

				c.close();
			}

			if (results.size() == 0) {
				Article fakeEntry = new Article(context.getString(R.string.no_entries_available));
				fakeEntry.fullscreen = false;
				results.add(fakeEntry);
			}

		} catch (Exception e) {
			// the results found so far are returned
		}

		return results;
	}

	public final ArrayList<Article> getMenuArticles(long menuId) {
		ArrayList<Article> result = new ArrayList<Article>();

		try {
			// LEFT JOIN keeps link rows whose article is missing, with NULL article columns.
			String sql = "SELECT article.id,articletomenue.endtime,articletomenue.starttime,article.updated,article.params,article.visibility FROM articletomenue";
			sql += " LEFT JOIN article ON (article.id=articletomenue.article_id)";
			// '0000-00-00 00:00:00' marks an open start or end. The other times are compared as
			// text against the local time in the same 'YYYY-MM-DD HH:MM:SS' layout.
			sql += " WHERE (articletomenue.endtime = '0000-00-00 00:00:00' OR articletomenue.endtime > datetime('now','localtime')) AND (articletomenue.starttime = '0000-00-00 00:00:00' OR articletomenue.starttime < datetime('now','localtime'))";
			// -1 selects the articles of all menus
			if (menuId != -1) {
				sql += " AND articletomenue.menue_id=" + menuId;
			}
			// Higher sortorder comes first, and ties are broken by the latest start time.
			sql += " ORDER BY articletomenue.sortorder DESC, articletomenue.starttime DESC";

			if (!database.isOpen()) {
				openDatabase();
			}

			Cursor c = database.rawQuery(sql, null);

			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					result.add(articleFromCursor(c));
				}

				c.close();
			}

			if (result.size() == 0) {
				Article fakeEntry = new Article(context.getString(R.string.no_entries_available));
				fakeEntry.fullscreen = false;
				result.add(fakeEntry);
			}

		} catch (Exception ex) {
			com.dalronia.mapp.AppLog.logMessage(ex.getLocalizedMessage());
		}

		return result;
	}

	/**
	 * Returns the cached list instance itself, so changes a caller makes to it persist until the
	 * cache is cleared.
	 */
	public final ArrayList<MenuEntry> getMenus() {
		// The cache is cleared by saveMenu, by recreating the database and by changes to
		// "menueBadges", since badges are merged into the cached entries.
		if (cachedMenus != null) {
			return cachedMenus;
		}

		ArrayList<MenuEntry> al = new ArrayList<MenuEntry>();

		try {

			if (!database.isOpen()) {
				openDatabase();
			}

			// badges are stored as "menuId,count[,color];..."
			String[] menueBadges = null;
			try {
				String menueBadgesString = this.getData("menueBadges");
				if (menueBadgesString != null) {
					menueBadges = menueBadgesString.split(";");
				}
			} catch (Exception e) {
				com.dalronia.mapp.AppLog.logException(e);
			}

			Cursor c = database.rawQuery("SELECT * FROM menu ORDER BY parent_menu_id,sortorder,title", null);

			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

					MenuEntry me = new MenuEntry(c);

					if (menueBadges != null) {
						try {
							for (String menuebadge : menueBadges) {
								String[] menuebadgeparts = menuebadge.split(",");
								// For example, with "3,5,#FF0000;7,2", menu 3 gets count 5 and a
								// red badge, and menu 7 gets count 2 and keeps its colour. The
								// first matching entry wins. A malformed earlier entry throws,
								// which is logged and skips the remaining badges for this menu
								// only.
								if (me.menuId == Integer.parseInt(menuebadgeparts[0])) {
									me.count = Integer.parseInt(menuebadgeparts[1]);
									if (menuebadgeparts.length > 2) {
										try {
											if (menuebadgeparts[2] != null && !menuebadgeparts[2].equals("")) {
												me.badgeColor = Color.parseColor(menuebadgeparts[2]);
											}
										} catch (Exception ex) {
											com.dalronia.mapp.AppLog.logException(ex);
										}
									}
									break;
								}
							}
						} catch (Exception ex) {
							com.dalronia.mapp.AppLog.logException(ex);
						}
					}

					al.add(me);
				}

				c.close();
			}
		} catch (Exception ex) {
			com.dalronia.mapp.AppLog.logMessage(ex.getLocalizedMessage());
		}

		// A list that is partial because of an exception is cached as well, until something clears
		// the cache.
		cachedMenus = al;

		return al;
	}

	/**
	 * Deletes the whole database and clears every default shared preference. commit writes the
	 * preferences synchronously.
	 */
	public final void reset() {
		recreateDatabase();

		SharedPreferences.Editor ed = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.clear();
		ed.commit();
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows. Query errors
	 * propagate to the caller.
	 */
	private String querySingleValue(String sql, String[] args) {
		if (!database.isOpen()) {
			openDatabase();
		}

		Cursor c = database.rawQuery(sql, args);
		c.moveToFirst();

		String ret = null;

		if (!c.isAfterLast()) {
			ret = c.getString(0);
		}

		c.close();

		return ret;
	}

	private static Article articleFromCursor(Cursor c) {
		return new Article(c);
	}

	/**
	 * INSERT OR REPLACE makes this an upsert, assuming varname is the conflicting key.
	 */
	public final void setData(String varname, String varvalue, String updated) {
		if (!database.isOpen()) {
			openDatabase();
		}

		SQLiteStatement sqlInsert = database.compileStatement("INSERT OR REPLACE INTO data (varname,varvalue,updated) VALUES (?,?,?)");
		sqlInsert.bindString(1, varname);
		sqlInsert.bindString(2, varvalue);
		sqlInsert.bindString(3, updated);

		sqlInsert.executeInsert();
		sqlInsert.close();

		// The badge string feeds getMenus, so changing it invalidates the cached menus.
		if (varname.equals("menueBadges")) {
			cachedMenus = null;
		}
	}

	/**
	 * Because of LIKE, matching ignores ASCII case and treats % and _ in varname as wildcards.
	 * When several rows match, only the first is returned. It returns null on a miss or an error.
	 */
	public final String getData(String varname) {
		String str = null;

		try {
			str = querySingleValue("SELECT varvalue FROM data WHERE varname LIKE ?", new String[] {varname});
		} catch (Exception e) {
			// null is returned
		}

		return str;
	}

	/**
	 * Deletion matches varname exactly with =, unlike the LIKE lookup in getData.
	 */
	public final void deleteData(String varname) {
		if (!database.isOpen()) {
			openDatabase();
		}

		SQLiteStatement sqlDelete = database.compileStatement("DELETE FROM data WHERE varname=?");
		sqlDelete.bindString(1, varname);
		sqlDelete.executeUpdateDelete();
		sqlDelete.close();

		if (varname.equals("menueBadges")) {
			cachedMenus = null;
		}
	}

	/**
	 * The updated timestamp is taken from SQLite's local time at write time rather than supplied
	 * by the caller.
	 */
	public final void setSettings(String varname, String varvalue) {
		if (!database.isOpen()) {
			openDatabase();
		}

		SQLiteStatement sqlInsert = database.compileStatement("INSERT OR REPLACE INTO settings (updated,varname,varvalue) VALUES ( datetime('now','localtime') ,?,?)");
		sqlInsert.bindString(1, varname);
		sqlInsert.bindString(2, varvalue);

		sqlInsert.executeInsert();
		sqlInsert.close();
	}

	public final String getSettingOrDefault(String varname, String defaultValue) {
		String str = defaultValue;

		try {
			// This uses the same LIKE matching as getData; a missing row gives the default.
			str = querySingleValue("SELECT varvalue FROM settings WHERE varname LIKE ?", new String[] {varname});
			if (str == null) {
				str = defaultValue;
			}
		} catch (Exception e) {
			// the default value is returned
		}

		return str;
	}
}
