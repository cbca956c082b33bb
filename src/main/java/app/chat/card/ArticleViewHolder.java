/*
 * Renders one knowledge-base article row in a RecyclerView list. The constructor looks up the
 * row's views once and applies the background color and fonts. bind then fills those views for
 * each item: it picks a dark or light icon from the theme name, adds extra top padding to the
 * first row, unescapes the title and hands the view count to bindStats. A tap passes the bound
 * data to the callback given at construction, and does nothing when that callback is null.
 */
package app.chat.card;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import prefs.AppPrefs;

import viewutils.ViewBackgroundUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Each holder keeps one row's views and the click callback, and reuses them across binds as the
 * list recycles rows.
 */
public class ArticleViewHolder extends RecyclerView.ViewHolder {
    private Function1<SalesIQResource, Unit> onItemClick;
    private ConstraintLayout parentLayout;
    private ImageView icon;
    private MobilistenTextView nameView,viewsView;

    public ArticleViewHolder(View itemView, Function1<SalesIQResource, Unit> onItemClick) {
        super(itemView);
        this.onItemClick = onItemClick;
        parentLayout = itemView.findViewById(R.id.siq_article_parent);
        ViewBackgroundUtil.setBackgroundColor(parentLayout, ThemeUtils.getColorAttr(parentLayout.getContext(), R.attr.siq_articles_listitem_backgroundcolor));
        icon = itemView.findViewById(R.id.siq_article_icon);
        nameView = itemView.findViewById(R.id.siq_article_name);
        nameView.setTypeface(AppPrefs.getRegularFont());
        viewsView = itemView.findViewById(R.id.siq_article_views);
        viewsView.setTypeface(AppPrefs.getRegularFont());
    }

    private void dispatchClick(SalesIQResource.Data data, View view) {
        // The null check lets a holder be built without a click handler.
        if (onItemClick != null) {
            onItemClick.invoke(data);
        }
    }

    public void bind(final SalesIQResource.Data data, int position) {
        if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(icon.getContext()))) {
            icon.setImageDrawable(ResourcesCompat.getDrawable(icon.getContext().getResources(), R.drawable.ic_salesiq_articles_dark, icon.getContext().getTheme()));
        } else {
            icon.setImageDrawable(ResourcesCompat.getDrawable(icon.getContext().getResources(), R.drawable.ic_salesiq_articles, icon.getContext().getTheme()));
        }
        // Every row gets 12dp of top padding and the first row (position 0) gets 16dp. Padding is
        // set on every bind because a recycled view keeps the padding from whatever position it
        // showed before.
        int paddingTop = AppPrefs.dpToPx(12.0F);
        if (position == 0) {
            paddingTop = AppPrefs.dpToPx(16.0F);
        }
        // Only the top padding changes; the left, right and bottom values are carried over from
        // the view.
        itemView.setPadding(itemView.getPaddingLeft(), paddingTop, itemView.getPaddingRight(), itemView.getPaddingBottom());
        nameView.setText(LiveChatUtil.unescapeHtml(data.getTitle()));
        bindStats(data);
        // The listener is replaced on each bind so that a recycled row reports its current data
        // and not an earlier item.
        itemView.setOnClickListener((view -> dispatchClick(data, view)));
    }

    /**
     * A count above 1 uses the plural string, exactly 1 the singular, and 0 or less the no-views
     * string. Null stats clear the text.
     */
    public void bindStats(SalesIQResource.Data data) {
        if (data.getStats() != null) {
            String viewText;
            if (data.getStats().getViewed() > 1) {
                // For example, a viewed count of 5 formats the plural resource string with 5.
                viewText = String.format(viewsView.getContext().getString(R.string.articles_views_many), data.getStats().getViewed());
            } else if (data.getStats().getViewed() == 1) {
                viewText = String.format(viewsView.getContext().getString(R.string.articles_views_one), +data.getStats().getViewed());
            } else {
                viewText = viewsView.getContext().getString(R.string.mobilisten_article_no_views);
            }
            viewsView.setText(viewText);
        } else {
            // Clearing the text stops a recycled row from showing the count left over from a
            // previous article.
            viewsView.setText("");
        }
    }
}
