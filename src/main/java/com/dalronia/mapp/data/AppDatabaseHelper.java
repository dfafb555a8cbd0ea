/*
 * Defines and migrates the local SQLCipher database schema for menu, article, articletomenue,
 * settings, data and urlfiles tables. The helper is built with a file name and schema version 12.
 * The SQLCipher open helper calls onCreate for a new database and onUpgrade when the stored
 * version is lower than 12. onCreate builds the whole current schema in one pass, while onUpgrade
 * replays one step per version from the stored version up to the target, so a new column or table
 * has to be added to both paths to keep them giving the same tables. Errors in either path are
 * logged and not rethrown.
 */
package com.dalronia.mapp.data;

import android.content.Context;
import android.util.Log;

import com.dalronia.mapp.AppLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public final class AppDatabaseHelper extends SQLiteOpenHelper {

    public AppDatabaseHelper(Context context, String name) {
        // Null selects the default cursor factory; 12 is the schema version written to the
        // database file, and raising it needs a matching case in onUpgrade as well as the new
        // schema in onCreate.
        super(context, name, null, 12);
    }

    /**
     * Creates all tables and indexes of the current schema.
     *
     * @param db The database.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // One try wraps every statement, so the first failing statement stops all later tables and
        // indexes from being created; because the exception is only logged, it never reaches the
        // open helper, which then treats creation as having succeeded.
        try {
            // create tables
            String sqlstr = "CREATE TABLE menu (";
            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
            sqlstr = sqlstr + "parent_menu_id INTEGER,";
            sqlstr = sqlstr + "updated VARCHAR,";
            sqlstr = sqlstr + "title VARCHAR,";
            sqlstr = sqlstr + "picture VARCHAR,";
            sqlstr = sqlstr + "count INTEGER,";
            sqlstr = sqlstr + "hint VARCHAR,";
            sqlstr = sqlstr + "badgecolor VARCHAR,";
            sqlstr = sqlstr + "sortorder INTEGER)";
            db.execSQL(sqlstr);
            // The index on sortorder serves lookups and ordering on that column; it is not unique,
            // so several menu rows may share a sortorder.
            db.execSQL("CREATE INDEX menu_sortorder_idx ON menu(sortorder);");

            sqlstr = "CREATE TABLE article (";
            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
            sqlstr = sqlstr + "updated VARCHAR,";
            sqlstr = sqlstr + "visibility VARCHAR,";
            sqlstr = sqlstr + "title VARCHAR,";
            sqlstr = sqlstr + "preview VARCHAR,";
            sqlstr = sqlstr + "content VARCHAR,";
            sqlstr = sqlstr + "params VARCHAR,";
            sqlstr = sqlstr + "searchterm VARCHAR)";
            db.execSQL(sqlstr);
            db.execSQL("CREATE INDEX article_content_idx ON article(content);");

            // Each row pairs an article_id with a menue_id, both required, and carries starttime,
            // endtime and sortorder values, each of which gets its own index below.
            sqlstr = "CREATE TABLE articletomenue (";
            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
            sqlstr = sqlstr + "updated VARCHAR,";
            sqlstr = sqlstr + "article_id INTEGER NOT NULL,";
            sqlstr = sqlstr + "menue_id INTEGER NOT NULL,";
            sqlstr = sqlstr + "starttime VARCHAR,";
            sqlstr = sqlstr + "endtime VARCHAR,";
            sqlstr = sqlstr + "sortorder INTEGER)";
            db.execSQL(sqlstr);
            db.execSQL("CREATE INDEX articletomenue_starttime_idx ON articletomenue(starttime);");
            db.execSQL("CREATE INDEX articletomenue_endtime_idx ON articletomenue(endtime);");
            db.execSQL("CREATE INDEX articletomenue_sortorder_idx ON articletomenue(sortorder);");

            sqlstr = "CREATE TABLE settings (";
            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
            sqlstr = sqlstr + "updated VARCHAR,";
            sqlstr = sqlstr + "varname VARCHAR,";
            sqlstr = sqlstr + "varvalue VARCHAR)";
            db.execSQL(sqlstr);
            // The unique index on varname makes a second row with the same name fail with a
            // constraint error, so each name appears at most once (NULL names excepted, since
            // SQLite treats NULLs as distinct); data and urlfiles below apply the same rule to
            // varname and url.
            db.execSQL("CREATE UNIQUE INDEX settings_varname_idx ON settings(varname);");

            sqlstr = "CREATE TABLE data (";
            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
            sqlstr = sqlstr + "updated VARCHAR,";
            sqlstr = sqlstr + "varname VARCHAR,";
            sqlstr = sqlstr + "varvalue VARCHAR)";
            db.execSQL(sqlstr);
            db.execSQL("CREATE UNIQUE INDEX data_varname_idx ON data(varname);");

            sqlstr = "CREATE TABLE urlfiles (";
            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
            sqlstr = sqlstr + "updated VARCHAR,";
            sqlstr = sqlstr + "url VARCHAR,";
            sqlstr = sqlstr + "mimetype VARCHAR,";
            sqlstr = sqlstr + "rawdata VARCHAR)";
            db.execSQL(sqlstr);
            db.execSQL("CREATE UNIQUE INDEX urlfiles_url_idx ON urlfiles(url);");

        } catch (Exception e) {
            // Creation errors go to the platform log under the tag "SQL", while onUpgrade reports
            // through AppLog.
            Log.e("SQL", e.getLocalizedMessage());
        }
    }

    /**
     * Upgrades a database.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sqlstr;

        try {
            // Runs every version step after oldVersion up to and including newVersion, in
            // ascending order; for example, upgrading from 9 to 12 runs cases 10, 11 and 12, and a
            // version with no case simply does nothing.
            for (int version = oldVersion + 1; version < newVersion + 1; ++version) {

                // Each case has its own try, so a failing statement only skips the statements
                // after it in that step, and the loop still goes on to the next version.
                switch (version) {
                    // Creates settings with the same columns and unique index as onCreate does.
                    case 2:
                        try {
                            sqlstr = "CREATE TABLE settings (";
                            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
                            sqlstr = sqlstr + "updated VARCHAR,";
                            sqlstr = sqlstr + "varname VARCHAR,";
                            sqlstr = sqlstr + "varvalue VARCHAR)";
                            db.execSQL(sqlstr);
                            db.execSQL("CREATE UNIQUE INDEX settings_varname_idx ON settings(varname);");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    // The four statements share one try, so an exception from any of them leaves
                    // the statements after it in this step unrun.
                    case 3:
                        try {
                            db.execSQL("ALTER TABLE article ADD COLUMN title VARCHAR");
                            db.execSQL("ALTER TABLE article DROP COLUMN sortorder");
                            db.execSQL("ALTER TABLE articletomenue ADD COLUMN sortorder INTEGER");
                            db.execSQL("CREATE INDEX articletomenue_sortorder_idx ON articletomenue(sortorder);");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 4:
                        try {
                            db.execSQL("ALTER TABLE menu ADD COLUMN parent_menu_id INTEGER");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 5:
                        // IF EXISTS lets this statement finish without error when the index was
                        // never created.
                        try {
                            db.execSQL("DROP INDEX IF EXISTS " +
                                    "articletomenue_article_id_menu_id_idx");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 6:
                        try {
                            db.execSQL("ALTER TABLE article ADD COLUMN searchterm VARCHAR");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 7:
                        try {
                            db.execSQL("ALTER TABLE menu ADD COLUMN count INTEGER");
                            db.execSQL("ALTER TABLE menu ADD COLUMN hint VARCHAR");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 8:
                        try {
                            db.execSQL("ALTER TABLE menu ADD COLUMN badgecolor VARCHAR");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    // Version 9 creates data without an updated column; version 10 adds it, so an
                    // upgraded database ends with the same data columns as onCreate builds.
                    case 9:
                        try {
                            sqlstr = "CREATE TABLE data (";
                            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
                            sqlstr = sqlstr + "varname VARCHAR,";
                            sqlstr = sqlstr + "varvalue VARCHAR)";
                            db.execSQL(sqlstr);
                            db.execSQL("CREATE UNIQUE INDEX data_varname_idx ON data(varname);");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 10:
                        try {
                            db.execSQL("ALTER TABLE data ADD COLUMN updated VARCHAR");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 11:
                        try {
                            // Adds updated to menu, giving upgraded databases that column as
                            // onCreate defines it.
                            db.execSQL("ALTER TABLE menu ADD COLUMN updated VARCHAR");
                            db.execSQL("ALTER TABLE menu DELETE COLUMN count");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    case 12:
                        try {
                            // Builds the same urlfiles table and unique url index as onCreate.
                            sqlstr = "CREATE TABLE urlfiles (";
                            sqlstr = sqlstr + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
                            sqlstr = sqlstr + "updated VARCHAR,";
                            sqlstr = sqlstr + "url VARCHAR,";
                            sqlstr = sqlstr + "mimetype VARCHAR,";
                            sqlstr = sqlstr + "rawdata VARCHAR)";
                            db.execSQL(sqlstr);
                            db.execSQL("CREATE UNIQUE INDEX urlfiles_url_idx ON urlfiles(url);");
                        } catch (Exception e) {
                            AppLog.logMessage(e.getLocalizedMessage());
                        }
                        break;

                }
            }
        } catch (Exception e) {
            // Catches anything not handled inside a step, logs it and returns, so onUpgrade never
            // throws to the open helper.
            AppLog.logMessage(e.getLocalizedMessage());
        }
    }
}
