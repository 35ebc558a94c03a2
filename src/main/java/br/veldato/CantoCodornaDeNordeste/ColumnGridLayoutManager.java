package br.veldato.CantoCodornaDeNordeste;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its span count to the width of the
 * RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The number of columns. Serves as the minimum number of spans. */
    protected int spanCount;

    /** The bound recycler view. */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    /**
     * Compute the span count whose item width comes closest to the screen
     * width divided by the given number of columns.
     */
    protected final int computeSpanCount(int columnSpanCount) {
        // columnSpanCount must be positive; it is a divisor below.
        int spans = columnSpanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spans;
        }
        // Width is 0 before the first layout, so the count is kept and recomputed once layout has
        // happened.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spans;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Target card width: the screen width split into the requested columns.
            int maxCardWidth = screenWidth / columnSpanCount;
            int maxExtraSpans = 9;
            int minDelta = Integer.MAX_VALUE;
            int prevDelta = Integer.MAX_VALUE;
            // Tries columnSpanCount up to columnSpanCount + 8 and stops once the difference starts
            // growing. Example: screen 1200, 3 columns, target 400; recycler 1700 gives 566, 425,
            // then 340, so 4 spans is returned.
            for (int i = 0; i < maxExtraSpans; i ++) {
                int newSpans = columnSpanCount + i;
                int cardWidth = recyclerWidth / newSpans;

                int newDelta = Math.abs(cardWidth - maxCardWidth);
                if (newDelta < minDelta) {
                    minDelta = newDelta;
                    spans = newSpans;
                } else {
                    if (newDelta > prevDelta) {
                        return spans;
                    }
                }
                prevDelta = newDelta;
            }
        }
        return spans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // spanCount keeps the requested columns: the computed count goes to the superclass alone,
        // so each recomputation starts its search from the columns asked for.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recalculate the span count when the global layout changes.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        /** This listener's view. */
        private RecyclerView recyclerView;

        /** Create a listener to update the span count in this recycler view whenever the layout changes. */
        public SpanCountUpdater(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Prevent this method from being called again when the spans are set below.
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the older
            // name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
