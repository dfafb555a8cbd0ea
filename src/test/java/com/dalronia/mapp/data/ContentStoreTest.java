/*
 * Starts one server for the whole class. Before each test it registers and runs DataSync.syncAll,
 * so every test works on a freshly synced store. Tests read the store through ContentStore's
 * queries and setters, and through ArticleAdapter, which binds an article list to view holders
 * that get recycled. One test swaps the database for a version-4 file to run the upgrade path.
 * Another checks that reset clears both the tables and the default preferences.
 */
package com.dalronia.mapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** The store's own rules, and the article list it feeds, on the data a full sync from the stand-in server leaves. */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {
	private static ApiServer server;
	private MainApplication app;
	private ContentStore db;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Host.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void syncAll() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
		Host.register(app);
		db = app.getDatabase();
		// The sync must answer ok, or the tests would run on a partly filled store.
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncAll(app, ok, error)));
	}

	/**
	 * Keeps the list order, so tests can compare id sequences exactly.
	 */
	private static List<Long> ids(List<Article> articles) {
		List<Long> ids = new ArrayList<>();
		for (Article article : articles)
			ids.add(article.articleId);
		return ids;
	}

	@Test
	public void menuArticlesAreThoseInsideTheirTimeWindow() {
		// Menu 12 lists 103, 102, 101 in that order; -1 takes in articles from several menus; a
		// menu with nothing yields one placeholder article whose content is no_entries_available.
		assertEquals(List.of(103L, 102L, 101L), ids(db.getMenuArticles(12)));
		assertEquals(List.of(105L), ids(db.getMenuArticles(13)));
		assertTrue(ids(db.getMenuArticles(-1)).containsAll(List.of(101L, 105L, 6076L)));
		List<Article> none = db.getMenuArticles(999);
		assertEquals(1, none.size());
		assertEquals(app.getString(R.string.no_entries_available), none.get(0).content);
	}

	@Test
	public void menuBadgesAreMergedIntoTheMenus() {
		// Badge entries are "menuId,count[,color]" separated by ';'. An entry without a color gets
		// R.color.NEW_Standard, and menus with no entry keep count -1.
		db.setData("menueBadges", "12,3;20,1,#FF0000", "later");
		for (MenuEntry entry : db.getMenus()) {
			if (entry.menuId == 12) {
				assertEquals(3, entry.count);
				assertEquals(R.color.NEW_Standard, entry.badgeColor);
			} else if (entry.menuId == 20) {
				assertEquals(1, entry.count);
				assertEquals(Color.RED, entry.badgeColor);
			} else if (entry.menuId == 13) {
				assertEquals(-1, entry.count);
			}
		}
		// After new badge data is stored, menu 13 counts 7.
		db.setData("menueBadges", "13,7", "latest");
		for (MenuEntry entry : db.getMenus())
			if (entry.menuId == 13)
				assertEquals(7, entry.count);
	}

	@Test
	public void settingsAndDataAreSeparateTables() {
		// profile_name is a setting, not data, so getData finds nothing. adinfo is in neither
		// table, so the default comes back, and deleting it raises no error.
		assertEquals("Erika Mustermann", db.getSettingOrDefault("profile_name", null));
		assertNull(db.getData("profile_name"));
		assertEquals("none", db.getSettingOrDefault("adinfo", "none"));
		db.deleteData("adinfo");
		assertNull(db.getData("adinfo"));
	}

	@Test
	public void aRecycledListItemTakesTheHeightOfItsNewArticle() {
		ArticleAdapter adapter = new ArticleAdapter(app, db.getMenuArticles(12));
		ArticleViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
		adapter.onBindViewHolder(holder, 2);
		// The article at position 2 has a fixed height of 150 dp, converted with the display
		// density. Rebinding the same holder to position 0 resets it to WRAP_CONTENT, so a
		// recycled holder keeps no stale height.
		assertEquals((int) (150 * app.getResources().getDisplayMetrics().density), holder.webView.getLayoutParams().height);
		adapter.onBindViewHolder(holder, 0);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.webView.getLayoutParams().height);
	}

	@Test
	public void anUpgradeFromVersion4DropsTheOldLinkIndex() {
		// Closes and deletes the synced database, then writes a version-4 file that holds the old
		// index, so the next getDatabase() runs the upgrade on it.
		app.closeDatabase();
		app.deleteDatabase("db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("db"), null);
		old.execSQL("CREATE TABLE articletomenue (id INTEGER PRIMARY KEY, article_id INTEGER, menue_id INTEGER)");
		old.execSQL("CREATE INDEX articletomenue_article_id_menu_id_idx ON articletomenue(article_id,menue_id)");
		old.setVersion(4);
		old.close();
		// After the upgrade the index no longer appears in sqlite_master.
		Cursor c = app.getDatabase().database.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[] {"articletomenue_article_id_menu_id_idx"});
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void resetWipesTheStoreAndThePreferences() {
		// The sync leaves 12 menus. reset must empty the article updates, the menus and the
		// settings, and also clear persid from the default preferences.
		assertEquals(12, db.getMenus().size());
		db.reset();
		assertEquals(0, db.getArticleUpdates().length());
		assertEquals(0, db.getMenus().size());
		assertEquals("", db.getSettingOrDefault("profile_name", ""));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("persid", ""));
	}
}
