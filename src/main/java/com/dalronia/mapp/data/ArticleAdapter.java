/*
 * Binds a list of Article rows to RecyclerView items, each showing one WebView built by
 * ArticleViewHolder. On every bind it sets the WebView height from the article's previewHeight. It
 * then fetches the preview HTML from the application database by articleId, caches it in the list
 * item and loads it relative to the API URL. The remaining methods replace the list or notify
 * positions so the RecyclerView rebinds, which repeats that database lookup.
 */
package com.dalronia.mapp.data;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;

import java.util.List;

public final class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

    private List<Article> articles;
    private Context context;

    public ArticleAdapter(Context context, List<Article> articles) {
        this.articles = articles;
        this.context = context;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        view = inflater.inflate(R.layout.content_list,null);

        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        //configure webview with set height
        int height = articles.get(position).previewHeight;
        // 102 is Article's default, so only a height given in params changes the layout.
        if (height != 102) {
            //set height to value from JSON-Param
            ViewGroup.LayoutParams layoutParams = holder.webView.getLayoutParams();
            // The value is taken as dp and converted with the screen density, e.g. 200 dp at a
            // density of 2.0 gives 400 px.
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics());
            holder.webView.setLayoutParams(layoutParams);
        } else {
            // a holder recycled from a custom-height item gets the layout's own height back
            ViewGroup.LayoutParams layoutParams = holder.webView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.webView.setLayoutParams(layoutParams);
        }

        //get preview for articleId
        Article article = ((MainApplication)context.getApplicationContext()).getDatabase().getArticlePreview(articles.get(position).articleId);
        if (article != null) {
            //article found - load into webView
            articles.get(position).preview = article.getPreview();
            holder.webView.loadDataWithBaseURL(AppConfig.getApiUrl(),article.getPreview(),"text/html","UTF-8",null);
        } else {
            //article not found - show default text
            holder.webView.loadDataWithBaseURL(AppConfig.getApiUrl(),context.getString(R.string.no_entries_available),"text/html","UTF-8",null);
        }
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * When a list is already held, clear and addAll change that same list object, which is the one
     * passed to the constructor, so a caller holding it sees the new contents;
     * notifyDataSetChanged then rebinds every item.
     */
    public final void setArticles(List<Article> articles) {
        if (this.articles != null) {
            this.articles.clear();
            this.articles.addAll(0, articles);
        } else {
            this.articles = articles;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Only items whose cached preview contains "__ReloadUserData" are rebound, and rebinding
     * reloads their preview from the database.
     */
    public final void refreshUserDataItems() {
        int i = 0;
        for (Article article : articles) {
            if (article.getPreview().contains("__ReloadUserData")) {
                notifyItemChanged(i);
            }
            i++;
    	}
    }

    /**
     * Every position with a matching id is notified, not only the first.
     */
    public final void refreshItem(Long articleId) {
        int i = 0;
        for (Article article : articles) {
            if (article.articleId == articleId)
            {
                notifyItemChanged(i);
            }
            i++;
        }
    }

    /**
     * Only the first matching item is removed. Positions from i to the end of the shortened list
     * are notified so the shifted items rebind.
     */
    public final void removeItem(Long articleId) {
        int al_length = articles.size();
        for (int i=0; i<al_length; i++) {
            if (articles.get(i).articleId == articleId) {
                articles.remove(i);
                notifyItemRemoved(i);
                // With 5 items and a match at position 1, 4 remain and positions 1 to 3 are
                // notified.
                notifyItemRangeChanged(i, articles.size() - i);
                break;
            }
        }
    }
}
