package app.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.utils.ThemeUtils;

/**
 * A row of dots under a list that pages sideways, one dot per page, the page in view drawn in the accent colour.
 * It follows the list it is attached to as the list scrolls or its items change.
 */
public class PagerScrollingIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;
    private RecyclerView recyclerView;
    private int pageCount;
    private int currentPage;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
            update();
        }
    };

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }
    };

    public PagerScrollingIndicator(Context context) {
        this(context, null);
    }

    public PagerScrollingIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerScrollingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        dotSpacing = 10 * density;
    }

    /** Follows [list] from now on (and stops following the list it followed before). */
    public void attachToRecyclerView(RecyclerView list) {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            if (recyclerView.getAdapter() != null) {
                try {
                    recyclerView.getAdapter().unregisterAdapterDataObserver(dataObserver);
                } catch (IllegalStateException ignored) {
                    // it was not registered on this adapter
                }
            }
        }
        recyclerView = list;
        if (list != null) {
            list.addOnScrollListener(scrollListener);
            if (list.getAdapter() != null) {
                list.getAdapter().registerAdapterDataObserver(dataObserver);
            }
        }
        update();
    }

    private void update() {
        RecyclerView list = recyclerView;
        pageCount = list != null && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
        currentPage = 0;
        if (list != null && list.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
            int page = manager.findFirstCompletelyVisibleItemPosition();
            if (page == RecyclerView.NO_POSITION) {
                page = manager.findFirstVisibleItemPosition();
            }
            currentPage = Math.max(0, page);
        }
        setVisibility(pageCount > 1 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, pageCount - 1) * dotSpacing + 2 * dotRadius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * dotRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 1) {
            return;
        }
        int accent = ThemeUtils.getAccentColor(getContext());
        float totalWidth = (pageCount - 1) * dotSpacing;
        float startX = (getWidth() - totalWidth) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? accent : ThemeUtils.getColorWithAlpha(accent, 30));
            canvas.drawCircle(startX + i * dotSpacing, centerY, dotRadius, paint);
        }
    }
}
