/*
 * Shows the articles of one menu id in a RecyclerView, together with a floating action menu and a
 * bottom navigation bar, both built from the database's menu entries. onCreateView wires the swipe
 * refresh, the scroll and toggle listeners, the bar and the item clicks, and registers a broadcast
 * receiver. It then picks a layout manager from the screen width and loads the articles.
 * Broadcasts on the app-id action later rebuild parts of the screen. Menu entries with
 * parentMenuId -1 become floating buttons and entries with -3 become bar items with badges.
 * Configuration changes recompute the column count.
 */
package com.dalronia.mapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.MainActivity;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.PreCachingLayoutManager;
import com.dalronia.mapp.R;
import com.dalronia.mapp.RecyclerItemClickListener;
import com.dalronia.mapp.data.Article;
import com.dalronia.mapp.data.ArticleAdapter;
import com.dalronia.mapp.data.ContentStore;
import com.dalronia.mapp.data.DataSync;
import com.dalronia.mapp.data.MenuEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ArticleListFragment extends Fragment {
    public BottomNavigationView bottomNavigationView;
    /**
     * Static, so every instance shares one field, and each onCreateView overwrites it with its own
     * view's menu.
     */
    public static FloatingActionMenu floatingActionMenu;
    BottomNavigationMenuView bottomNavigationMenuView;
    private ArticleAdapter adapter;
    /**
     * The list handed to the adapter at creation; the item-click handler looks up the tapped
     * article in it by position.
     */
    private List<Article> articles = new ArrayList<>();
    private long menuId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * True once setupFloatingActions has added at least one button; the scroll listener only hides
     * or shows the menu button while it is true.
     */
    private boolean hasFabItems = false;
    private ArrayList<MenuEntry> menuItems;
    /**
     * The "action" extra is checked first, then "changearticle", then "deletearticle", and only
     * the first key found is handled. Action names map to indices 0 to 4, and any unknown name
     * leaves -1, which then matches no branch that does anything.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getExtras().containsKey("action")) {
                    String action = intent.getExtras().getString("action");
                    if (action != null) {
                        int actionIndex = -1;
                        switch (action) {
                            case "reload_userdata":
                                actionIndex = 4;
                                break;
                            case "close_fab":
                                actionIndex = 3;
                                break;
                            case "reload_menu":
                                actionIndex = 1;
                                break;
                            case "reload_badge":
                                actionIndex = 2;
                                break;
                            case "reload_article":
                                actionIndex = 0;
                                break;
                            default:
                                break;
                        }
                        if (actionIndex == 0) {
                            reloadArticles();
                        } else if (actionIndex == 1) {
                            setupFloatingActions();
                            refreshBottomMenu();
                        } else if (actionIndex == 2) {
                            refreshBottomMenu();
                        } else if (actionIndex != 3) {
                            if (actionIndex == 4) {
                                adapter.refreshUserDataItems();
                            }
                        } else if (floatingActionMenu != null && floatingActionMenu.isOpened()) {
                            floatingActionMenu.close(true);
                        }
                    }
                } else if (intent.getExtras().containsKey("changearticle")) {
                    // The key is known to be present, so the stored long is read and boxed to
                    // match the adapter's Long parameter.
                    Long id = intent.getExtras().getLong("changearticle");
                    adapter.refreshItem(id);
                } else if (intent.getExtras().containsKey("deletearticle")) {
                    Long id = intent.getExtras().getLong("deletearticle");
                    adapter.removeItem(id);
                }
            }
        }
    };
    private StaggeredGridLayoutManager layoutManager;

    /**
     * Rebuilds the bar from scratch on each call. The menu is cleared, the entries are reloaded,
     * and each -3 entry is added with its picture as icon. An empty title is changed to null
     * before it is passed on. The bar is hidden when it has no visible items, and badges are then
     * applied per item view.
     */
    private void refreshBottomMenu() {
        bottomNavigationView.getMenu().clear();
        menuItems = ((MainApplication) getActivity().getApplicationContext()).getDatabase().getMenus();

        for (MenuEntry mi : menuItems) {
            if (mi.parentMenuId == -3) {
                BitmapDrawable icon = new BitmapDrawable(getResources(), mi.picture);
                if (mi.title != null && mi.title.equals("")) {
                    mi.title = null;
                }

                // Entries beyond the bar's capacity are skipped in database order. With a maximum
                // of 5 and seven -3 entries, only the first five are added.
                if (bottomNavigationView.getMaxItemCount() > bottomNavigationView.getMenu().size()) {
                    bottomNavigationView.getMenu().add(Menu.NONE, mi.menuId, Menu.NONE, mi.title)
                            .setIcon(icon);
                }
            }
        }

        if (!bottomNavigationView.getMenu().hasVisibleItems()) {
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
        }

        // Child 0 is cast to the menu view outside the try. Within the try, an exception from any
        // item-view cast or badge update is logged and ends the badge loop for the remaining
        // items.
        bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

        try {
            for (int i = 0; i < bottomNavigationMenuView.getChildCount(); ++i) {
                final BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);

                for (MenuEntry mi : menuItems) {
                    // The match relies on each item view carrying the id of its menu item, which
                    // add() set to mi.menuId. The first matching entry wins.
                    if (mi.menuId == itemView.getId()) {
                        AppUtils.updateBadge(itemView, mi.count, bottomNavigationView, mi.badgeColor);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }


    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gaggeredlist, container, false);

        // The key is read exactly as "menue_id", and the fragment needs arguments to be set.
        menuId = getArguments().getLong("menue_id");

        // The menu has to be assigned before setupFloatingActions runs, because that method fills
        // it with buttons.
        floatingActionMenu = view.findViewById(R.id.main_floatbutton);
        setupFloatingActions();

        swipeRefreshLayout = view.findViewById(R.id.swipelistView_recycler_view);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.NEW_Standard), ContextCompat.getColor(getContext(), R.color.NEW_Blau_2), ContextCompat.getColor(getContext(), R.color.NEW_Blau_3));
        // The spinner shows and back presses stay blocked until DataSync.syncAll calls one of its
        // two callbacks. Both callbacks undo the block, and the second one also shows a
        // connection-error toast. The application context is captured first so that the toast does
        // not need getActivity() later.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                MainActivity.backPressBlocked = true;
                final Context context = getActivity().getApplicationContext();
                DataSync.syncAll(context,
                        new Callable() {
                            public final Object call() {
                                swipeRefreshLayout.setRefreshing(false);
                                MainActivity.backPressBlocked = false;

                                return null;
                            }
                        },
                        new Callable() {
                            public final Object call() {
                                swipeRefreshLayout.setRefreshing(false);
                                MainActivity.backPressBlocked = false;
                                Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                                return null;
                            }
                        });
            }
        });
        // The pull distance is in pixels, so the gesture needs a 200-pixel drag on every screen
        // density.
        swipeRefreshLayout.setDistanceToTriggerSync(200);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setScrollContainer(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        // Keep no recycled views of type 0 in the pool
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Downward scrolls (dy > 0) hide the button. Upward scrolls show it only if it is
                // hidden, which avoids repeated show animations.
                if (hasFabItems) {
                    if (dy > 0) {
                        // Scrolling down hides the menu button
                        floatingActionMenu.hideMenuButton(true);
                    } else if (dy < 0 && floatingActionMenu.isMenuButtonHidden()) {
                        // Scrolling up shows it again
                        floatingActionMenu.showMenuButton(true);
                    }

                }
            }
        });

        floatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public final void onMenuToggle(boolean opened) {
                if (opened) {
                    // The list is dimmed to 10% opacity while the floating menu is open and
                    // restored when it closes.
                    recyclerView.setAlpha(0.1F);
                } else {
                    recyclerView.setAlpha(1.0F);
                }
            }
        });

        bottomNavigationView = view.findViewById(R.id.gaggeredlist_bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            public final boolean onNavigationItemSelected(MenuItem item) {
                // A null title is passed on as an empty string.
                String title = "";
                if (item.getTitle() != null) {
                    title = item.getTitle().toString();
                }

                // Ids above 1000000 are bookmarks pointing to an article
                if (item.getItemId() > 1000000) {
                    try {
                        ((MainApplication) getActivity().getApplicationContext()).trackScreen("Use Bookmark");
                    } catch (Exception exception) {
                        // nop
                    }
                    // The bookmark offset is removed to get the article id, so item 1000042 opens
                    // article 42. A failure in screen tracking is ignored and does not block
                    // navigation.
                    ContentStore db = ((MainApplication) getActivity().getApplicationContext()).getDatabase();
                    ((MainActivity) getActivity()).openArticle(db.getArticle(item.getItemId() - 1000000), "");
                } else {
                    ((MainActivity) getActivity()).selectItem(item.getItemId(), title);
                }

                // Returning false tells BottomNavigationView not to mark the tapped item as
                // selected.
                return false;
            }
        });
        // The bar is built only after its selection listener is attached.
        refreshBottomMenu();

        // The adapter exists before the receiver is registered, and the receiver's article and
        // user-data branches depend on it.
        adapter = new ArticleAdapter(getContext(), articles);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickListener() {
            public final void onItemClick(int position) {
                // A tap while the floating menu is open closes it instead of opening the article.
                if (floatingActionMenu != null && floatingActionMenu.isOpened()) {
                    floatingActionMenu.close(true);
                } else {
                    ((MainActivity) getActivity()).openArticle(articles.get(position), "");
                }
            }
        }));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        try {
            // A not-exported receiver accepts broadcasts only from this app's own process and uid.
            // An IllegalArgumentException during registration is swallowed.
            ContextCompat.registerReceiver(getActivity(), actionReceiver, new IntentFilter(AppConfig.getAppId()),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException illegalArgumentException) {
            // nop
        }
        // The layout manager is set before the first load so the articles are laid out in the
        // chosen column count.
        updateLayoutManager();
        reloadArticles();

        return view;
    }

    /**
     * Multiplies dp by densityDpi/160; 320 dp at 480 dpi gives 960 px.
     */
    private static float dpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private void updateLayoutManager() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // The column count is the screen width divided by the pixel size of 320 dp, truncated.
        // 1080 px at 420 dpi gives 1080/840 = 1.28, which is 1 column and uses the linear manager.
        // 2048 px at 320 dpi gives 2048/640 = 3.2, which is a 3-column staggered grid.
        float dpWidth = displaymetrics.widthPixels / dpToPixels(320, getContext());

        int columns = (int) Math.abs(dpWidth);
        if (columns > 1) {
            layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            final PreCachingLayoutManager preCachingLayoutManager = new PreCachingLayoutManager(getActivity());
            preCachingLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // The linear layout is given the screen height as extraLayoutSpace.
            preCachingLayoutManager.extraLayoutSpace = AppUtils.getScreenHeight(getActivity());

            recyclerView.setLayoutManager(preCachingLayoutManager);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // An IllegalArgumentException, which occurs when the receiver is not registered, is
            // ignored.
            getActivity().unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            // nop
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the width in pixels, so the column count and layout manager are
        // chosen again.
        updateLayoutManager();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Copies the database result for this fragment's menuId into a new ArrayList.
     */
    private List<Article> getArticlesForMenu() {
        ContentStore db = ((MainApplication) getActivity().getApplicationContext()).getDatabase();

        List<Article> res = new ArrayList<>();
        res.addAll(db.getMenuArticles(menuId));

        return res;
    }

    /**
     * Rebuilds the floating buttons from the -1 menu entries. Existing buttons are removed first
     * and hasFabItems is reset, so repeated calls do not duplicate buttons or leave the flag
     * stale.
     */
    private void setupFloatingActions() {
        ContentStore db = ((MainApplication) getActivity().getApplicationContext()).getDatabase();
        final ArrayList<MenuEntry> menuItems = db.getMenus();
        hasFabItems = false;
        floatingActionMenu.removeAllMenuButtons();

        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.scaledDensity;
        double scale = 0.3D;
        Matrix m = new Matrix();
        // Icons are scaled by 0.3 times the scaled density, so at a scaledDensity of 3 a 100-pixel
        // picture becomes 90 pixels.
        m.postScale((float) (logicalDensity * scale), (float) (metrics.scaledDensity * scale));

        for (final MenuEntry mi : menuItems) {
            if (mi.parentMenuId == -1) {
                hasFabItems = true;
                final FloatingActionButton item = new FloatingActionButton(this.getContext());
                item.setLabelText(mi.title);
                item.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        try {
                            ((MainApplication) getActivity().getApplicationContext()).trackScreen("Use FAB");
                        } catch (Exception exception) {
                            // nop
                        }
                        ((MainActivity) getActivity()).selectItem(mi.menuId, mi.title);
                        // Toggling after selectItem closes the menu that the tap was made from.
                        floatingActionMenu.toggle(true);
                    }
                });

                if (mi.picture != null) {
                    item.setImageBitmap(Bitmap.createBitmap(mi.picture, 0, 0, mi.picture.getWidth(), mi.picture.getHeight(), m, true));
                }

                // Buttons are normal size in portrait and mini otherwise. The check runs at build
                // time, so a later rotation needs another rebuild.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    item.setButtonSize(FloatingActionButton.SIZE_NORMAL);
                } else {
                    item.setButtonSize(FloatingActionButton.SIZE_MINI);
                }

                item.setColorNormalResId(R.color.NEW_Weiss);
                item.setColorPressedResId(R.color.NEW_Blau_4);
                floatingActionMenu.addMenuButton(item);
            }
        }

        // An empty menu is removed from the layout entirely rather than left as an empty button.
        if (hasFabItems) {
            floatingActionMenu.setVisibility(View.VISIBLE);
        } else {
            floatingActionMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the adapter's contents with a fresh query for menuId.
     */
    private void reloadArticles() {
        List<Article> list = getArticlesForMenu();
        adapter.setArticles(list);
    }
}
