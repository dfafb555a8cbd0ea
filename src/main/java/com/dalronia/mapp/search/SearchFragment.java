/*
 * Keeps the matching articles in one list and their display texts in an ArrayAdapter, in the same
 * order. The broadcast receiver refills both from the database search, and the item click maps the
 * tapped position back to its article. The receiver is registered when the view is created and
 * removed when the view is destroyed.
 */
package com.dalronia.mapp.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalronia.mapp.MainActivity;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.data.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the search view: MainActivity broadcasts "SEARCH_CHANGED" with the query as
 * "searchFilter", or with "clearSearch" to empty the list. A tap opens the article.
 */
public class SearchFragment extends Fragment {
    /**
     * Kept in the same order as the adapter, so a list position is also an index into this list.
     */
    private final List<Article> results = new ArrayList<Article>();
    private ArrayAdapter<String> adapter;

    /**
     * Runs on the main thread for each broadcast and uses the adapter created in onCreateView.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both lists are cleared together so positions stay aligned. An intent without
            // "searchFilter", such as one carrying "clearSearch", leaves them empty.
            results.clear();
            adapter.clear();
            if (intent.hasExtra("searchFilter")) {
                // The articles are added first and their texts are then built in the same order,
                // one adapter row per article, with markup removed by htmlToText.
                results.addAll(((MainApplication) context.getApplicationContext()).getDatabase().searchArticles(intent.getStringExtra("searchFilter")));
                // The store's placeholder for no results has no title, only its text.
                for (Article article : results)
                    adapter.add(MainApplication.htmlToText(article.articleId == 0 ? article.content : article.title));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ListView list = view.findViewById(R.id.search_results);
        // simple_list_item_1 shows one line of text per row.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A result holds only id and title; the placeholder for no results opens nothing.
                Article article = results.get(position);
                // The full article is loaded from the database by its id before it is opened, and
                // an empty string is passed as the second argument.
                if (article.fullscreen)
                    ((MainActivity) getActivity()).openArticle(((MainApplication) getContext().getApplicationContext()).getDatabase().getArticle(article.articleId), "");
            }
        });
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps. The receiver is registered
        // on the activity, which matches the unregister in onDestroyView.
        ContextCompat.registerReceiver(getActivity(), searchReceiver, new IntentFilter("SEARCH_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so a recreated view registers again
        // without the old receiver staying registered.
        getActivity().unregisterReceiver(searchReceiver);
    }
}
