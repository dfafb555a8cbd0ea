/*
 * Holds one menu item, filled either from a database cursor row by column name or from explicit
 * values. Both paths decode the picture from Base64 into a Bitmap. The cursor path also parses
 * badgecolor text with Color.parseColor, and a value it cannot parse is logged and skipped.
 */
package com.dalronia.mapp.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.R;

public final class MenuEntry {
    public int menuId;
    public String title = "";
    public int parentMenuId = 0;
    public int sortOrder = 0;
    public Bitmap picture = null;
    /**
     * Keeps -1 unless a count column is read.
     */
    public int count = -1;
    public String hint = "";
    /**
     * Starts as a color resource id, and a readable badgecolor column replaces it with a color int
     * from Color.parseColor, e.g. from "#FF0000".
     */
    public int badgeColor = R.color.NEW_Standard;
    public String updated = "";

    @Override
    public final String toString() {
    	return new StringBuilder().append(menuId).append(
			"," + menuId + " " + menuId + "," + menuId).toString();
    }

    public MenuEntry() {
    }

    /**
     * Reads only the current cursor row. An unknown column is logged and skipped, and
     * parentMenuId, sortOrder and count keep their defaults when their columns are absent.
     */
    public MenuEntry(Cursor c) {
        int cursorSize = c.getColumnCount();

        for (int i = 0; i < cursorSize; i++) {
            String columnName = c.getColumnName(i);
            switch (columnName) {
                case "id":
                    this.menuId = c.getInt(i);
                    break;
                case "updated":
                    this.updated = c.getString(i);
                    break;
                case "parent_menu_id":
                    this.parentMenuId = c.getInt(i);
                    break;
                case "title":
                    this.title = c.getString(i);
                    break;
                case "sortorder":
                    this.sortOrder = c.getInt(i);
                    break;
                case "count":
                    this.count = c.getInt(i);
                    break;
                case "badgecolor":
                    try {
                        // A NULL column keeps the default; text that parseColor rejects throws, is
                        // logged, and also keeps the default.
                        if (c.getString(i) != null) this.badgeColor = Color.parseColor(c.getString(i));
                    }
                    catch (Exception exception) {
                        AppLog.logException(exception);
                    }
                    break;
                case "hint":
                    this.hint = c.getString(i);
                    break;
                case "picture":
                	// NULL or an empty string means no picture. Any other value must be Base64, and
                	// bytes that are not an image decode to a null bitmap.
                	if (c.getString(i) == null || c.getString(i).equals("")) {
                		this.picture = null;
                	} else {
                        byte[] imageAsBytes = Base64.decode(c.getString(i), Base64.DEFAULT);
                        this.picture = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                	}
                    break;
                default:
                    AppLog.logMessage("unknown field:" + columnName);
                    break;
            }
        }
    }

    /**
     * Unlike the cursor path, picture is always decoded here, so it must be valid Base64; bytes
     * that are not an image give a null Bitmap.
     */
    public MenuEntry(int menuId, int parentMenuId, String title, String picture, int sortorder, int count, String hint, int badgecolor, String updated) {
        this.menuId = menuId;
        this.title = title;
        this.parentMenuId = parentMenuId;
        byte[] imageAsBytes = Base64.decode(picture, Base64.DEFAULT);
        this.picture = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        this.sortOrder = sortorder;
        this.count = count;
        this.hint = hint;
        this.badgeColor = badgecolor;
        this.updated = updated;
    }
}
