/*
 * Holds one article row read from a database cursor and turns its params column, a JSON text, into
 * display and behaviour options kept in public fields. The cursor constructor walks every column
 * by name and copies the plain columns as they are. It parses params key by key, and each field
 * keeps its declared default when its key is missing. ToggleState supplies the three int values
 * used by the bookmarkable, likeable and shareable fields. getPreview chooses between preview and
 * content, and ArticleAdapter reads previewHeight and writes preview back into list items while
 * binding.
 */
package com.dalronia.mapp.data;

import android.database.Cursor;

import com.dalronia.mapp.AppLog;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Article {
    public String title = "";
    public String updated = "";
    private String endTime = "";
    private String startTime = "";
    String preview = "";
    public String content = "";
    private String params = "";
    public String visibility = "";
    private String searchTerm = "";
    /**
     * 102 doubles as the marker for no height given: ArticleAdapter keeps the layout's own height
     * for 102 and sets a dp height for any other value, so a params previewheight of exactly 102
     * behaves like no value at all.
     */
    int previewHeight = 102;
    public boolean fullscreen = true;
    public boolean openExternal = false;
    public boolean openHttpLinksExternal = false;
    public boolean forceFocus = false;
    /**
     * Each toggle holds one of the ToggleState ints, and DEFAULT applies both when params lacks
     * the key and when its value is neither "yes" nor "hide".
     */
    public int bookmarkable = ToggleState.DEFAULT;
    public int likeable = ToggleState.DEFAULT;
    public int shareable = ToggleState.DEFAULT;
    public boolean hideBottomBar = false;
    public boolean transparentToolbar = false;
    public String gobackUrl = null;
    public String userAgent = null;
    public boolean disableBroker = false;
    public boolean useAdalToken = false;
    public boolean useSamlToken = false;
    public String adalResourceId = null;
    /**
     * Built from the params postData object as "&key=value" pairs, and stays null when that object
     * is absent or has no keys.
     */
    public String postData = null;
    public boolean clearCookies = false;
    public boolean searchable = true;
    public boolean zoomable = false;
    public boolean allowFeedback = false;
    public boolean allowErrorPage = false;
    public boolean showImageAsFullscreen = true;
    public boolean canReload = false;
    public String mixedContentMode = null;
    public String onDocumentReadyScript = null;
    public JSONObject onUrlScript = null;
    public JSONObject onUrlRewrite = null;
    private String pending = null;
    private PrivateKey privateKey = null;
    private X509Certificate[] certificates = null;
    public boolean allowTitleUpdate = false;
    public boolean allowPopups = false;
    /**
     * Has no initializer, so it is 0 when the cursor has no id column.
     */
    public long articleId;
    private long sortOrder;

    /**
     * Column names are matched exactly and case-sensitively, so a column named "Title" is logged
     * as unknown and skipped. A NULL column read with getString stores null in the field,
     * replacing the empty-string default. The cursor must already sit on a row; this constructor
     * only reads it and neither moves nor closes it.
     */
    public Article(Cursor c) {
        int cursorSize = c.getColumnCount();

        for (int i = 0; i < cursorSize; i++) {
            String columnName = c.getColumnName(i);
            switch (columnName) {
                case "title":
                    title = c.getString(i);
                    break;
                case "updated":
                    updated = c.getString(i);
                    break;
                case "endtime":
                    endTime = c.getString(i);
                    break;
                case "starttime":
                    startTime = c.getString(i);
                    break;
                case "id":
                    articleId = c.getLong(i);
                    break;
                case "preview":
                    this.preview = c.getString(i);
                    break;
                case "content":
                    this.content = c.getString(i);
                    break;
                case "visibility":
                    this.visibility = c.getString(i);
                    break;
                case "searchterm":
                    this.searchTerm = c.getString(i);
                    break;
                case "params":
                    this.params = c.getString(i);
                    // A NULL or empty params value leaves every option below at its default.
                    if (this.params != null && !this.params.isEmpty()) {
                        try {
                            // Malformed params text, or a key whose value cannot be read as the
                            // requested type, throws to the outer catch at the end: options
                            // already set keep their new values, and every option after the
                            // failing key keeps its default.
                            JSONObject p = new JSONObject(this.params);
                            if (p.has("previewheight")) {
                                // Read as an int; ArticleAdapter treats it as a height in dp.
                                this.previewHeight = p.getInt("previewheight");
                            }
                            if (p.has("fullscreen")) {
                                // Any value other than the exact string "no" keeps fullscreen on,
                                // so "NO" or "false" still gives true.
                                this.fullscreen = !p.getString("fullscreen").equals("no");
                            }
                            if (p.has("open_external")) {
                                // Unlike fullscreen, these yes/no flags are on only for the exact
                                // string "yes", and any other value sets them false.
                                this.openExternal = p.getString("open_external").equals("yes");
                            }
                            if (p.has("open_httplinks_external")) {
                                this.openHttpLinksExternal = p.getString("open_httplinks_external").equals("yes");
                            }
                            if (p.has("forcefocus")) {
                                this.forceFocus = p.getString("forcefocus").equals("yes");
                            }
                            if (p.has("goback_url")) {
                                this.gobackUrl = p.getString("goback_url");
                            }
                            if (p.has("bookmarkable")) {
                                // Three-way value: "yes" gives YES, "hide" gives HIDE, and any
                                // other string resets to DEFAULT; likeable and shareable below
                                // follow the same rule.
                                if (p.getString("bookmarkable").equals("yes")) {
                                    this.bookmarkable = ToggleState.YES;
                                } else {
                                    if (p.getString("bookmarkable").equals("hide")) {
                                        this.bookmarkable = ToggleState.HIDE;
                                    } else {
                                        this.bookmarkable = ToggleState.DEFAULT;
                                    }
                                }
                            }
                            if (p.has("likeable")) {
                                if (p.getString("likeable").equals("yes")) {
                                    this.likeable = ToggleState.YES;
                                } else {
                                    if (p.getString("likeable").equals("hide")) {
                                        this.likeable = ToggleState.HIDE;
                                    } else {
                                        this.likeable = ToggleState.DEFAULT;
                                    }
                                }
                            }
                            if (p.has("shareable")) {
                                if (p.getString("shareable").equals("yes")) {
                                    this.shareable = ToggleState.YES;
                                } else {
                                    if (p.getString("shareable").equals("hide")) {
                                        this.shareable = ToggleState.HIDE;
                                    } else {
                                        this.shareable = ToggleState.DEFAULT;
                                    }
                                }
                            }
                            if (p.has("hideBottomBar")) {
                                this.hideBottomBar = p.getString("hideBottomBar").equals("yes");
                            }
                            if (p.has("transparentToolbar")) {
                                this.transparentToolbar = p.getString("transparentToolbar").equals("yes");
                            }
                            if (p.has("UserAgent")) {
                                this.userAgent = p.getString("UserAgent");
                            }
                            // These keys are read with getBoolean rather than compared with "yes",
                            // and a value getBoolean cannot read throws to the outer catch.
                            if (p.has("disable_broker")) {
                                this.disableBroker = p.getBoolean("disable_broker");
                            }
                            if (p.has("use_adal_token")) {
                                this.useAdalToken = p.getBoolean("use_adal_token");
                            }
                            if (p.has("use_saml_token")) {
                                this.useSamlToken = p.getBoolean("use_saml_token");
                            }
                            if (p.has("adal_resource_id")) {
                                this.adalResourceId = p.getString("adal_resource_id");
                            }
                            if (p.has("postData")) {
                                // This inner try stops a bad postData entry from abandoning the
                                // options that follow it.
                                try {
                                    JSONObject d = p.getJSONObject("postData");
                                    for (Iterator iterator = d.keys(); iterator.hasNext();) {
                                        String key = (String) iterator.next();
                                        try {
                                            // The first pair starts the string, so the result
                                            // always begins with "&": {"a":1,"b":"x"} gives
                                            // "&a=1&b=x", in the order keys() returns them.
                                            if (this.postData == null) {
                                                this.postData = "";
                                            }
                                            this.postData = this.postData + "&" + key + "=" + d.get(key);
                                        }
                                        catch (JSONException e) {
                                            /* ignore */
                                        }
                                    }
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                            if (p.has("clearcookies")) {
                                this.clearCookies = p.getBoolean("clearcookies");
                            }
                            if (p.has("allowfeedback")) {
                                this.allowFeedback = p.getBoolean("allowfeedback");
                            }
                            if (p.has("zoomable")) {
                                this.zoomable = p.getBoolean("zoomable");
                            }
                            if (p.has("allowerrorpage")) {
                                this.allowErrorPage = p.getBoolean("allowerrorpage");
                            }
                            if (p.has("showimageasfullscreen")) {
                            	this.showImageAsFullscreen = p.getBoolean("showimageasfullscreen");
                            }
                            if (p.has("canreload")) {
                                this.canReload = p.getBoolean("canreload");
                            }
                            if (p.has("searchable")) {
                                this.searchable = p.getBoolean("searchable");
                            }
                            if (p.has("allowtitleupdate")) {
                                this.allowTitleUpdate = p.getBoolean("allowtitleupdate");
                            }
                            if (p.has("allowpopups")) {
                                this.allowPopups = p.getBoolean("allowpopups");
                            }
                            if (p.has("mixedcontentmode")) {
                                this.mixedContentMode = p.getString("mixedcontentmode");
                            }
                            if (p.has("onDocumentReadyScript")) {
                                this.onDocumentReadyScript = p.getString("onDocumentReadyScript");
                            }
                            if (p.has("onUrlScript")) {
                                try {
                                    // The value is read as a string and parsed as a separate JSON
                                    // object; a failure is logged here, leaves the field null, and
                                    // lets parsing go on with onUrlRewrite.
                                    this.onUrlScript = new JSONObject(p.getString("onUrlScript"));
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                            if (p.has("onUrlRewrite")) {
                                try {
                                    this.onUrlRewrite = new JSONObject(p.getString("onUrlRewrite"));
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                    break;
                case "sortorder":
                    this.sortOrder = c.getLong(i);
                    break;
                default:
                    // Unrecognised columns are only logged, so extra columns in a query do not
                    // stop construction.
                    AppLog.logMessage("unknown field:" + columnName);
                    break;
            }
        }
    }

    /**
     * Every other field keeps its declared default, so articleId is 0 and preview is empty, which
     * makes getPreview return this content.
     */
    public Article(String content) {
        this.content = content;
    }

    /**
     * Returns "" when preview is null and falls back to content when preview is the empty string;
     * that fallback returns null if content was read from a NULL column.
     */
    public final String getPreview() {
        if (this.preview == null) {
            return "";
        } else {
            if (this.preview.equals("")) {
                return this.content;
            } else {
                return this.preview;
            }
        }
    }

    @SuppressWarnings("unused")
    public static final class ToggleState {
        public static final int YES = 1;
        public static final int DEFAULT = 2;
        public static final int HIDE = 3;
        private static final int[] ALL = new int[] {YES, DEFAULT, HIDE};

        protected ToggleState() {
        }
    }
}
