/*
 * A GridLayoutManager that, on large screens, picks its column count from the RecyclerView's width
 * when attached to a window. The target item width is the larger screen dimension divided by the
 * last span count set, and the column count whose item width comes closest wins. If the view has
 * no width yet, a one-shot global layout listener runs the calculation again after layout. On
 * other screens, the span count is left as set.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so the manager doesn't keep a detached view alive; cleared on detach, which makes
	 * calculateSpanCount return its input unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef;
		/**
		 * Mirrors the last value passed to setSpanCount, so each recalculation starts from the
		 * previous result.
		 */
		protected int spanCount;

		public ColumnGridLayoutManager(Context context, int sc) {
			super(context, sc);
			recyclerRef = new WeakReference<>(null);
		}

		/**
		 * Removes itself before recomputing, so it runs once per registration.
		 */
		protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
			private RecyclerView recyclerView;

			public SpanCountListener(RecyclerView rv) {
				super();
				this.recyclerView = rv;
			}

			@SuppressWarnings("deprecation")
			@Override
			public final void onGlobalLayout() {
		        // removeOnGlobalLayoutListener exists only from API 16 on; older devices use the
		        // deprecated name.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		        	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
		        else {
		        	recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        }
				((GridLayoutManager) recyclerView.getLayoutManager())
					.setSpanCount(calculateSpanCount(spanCount));
			}
		}

		@Override
		public void onAttachedToWindow(RecyclerView view) {
			super.onAttachedToWindow(view);
			recyclerRef = new WeakReference<>(view);
			setSpanCount(calculateSpanCount(spanCount));
		}

		@Override
		public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
			super.onDetachedFromWindow(view, recycler);
			recyclerRef = new WeakReference<>(null);
		}

		@Override
        public void setSpanCount(int sc) {
            super.setSpanCount(sc);
            spanCount = sc;
        }

		protected final int calculateSpanCount(int sc) {
			RecyclerView recyclerView = recyclerRef.get();
			if (recyclerView == null) {
				return sc;
			}
			// Width is 0 before the first layout, which would make every column count look equally
			// wrong.
			if (recyclerView.getWidth() == 0) {
				// recycler view has not been laid out yet
				// try again at the next layout pass
				recyclerView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
				return sc;
			}
			Context context = recyclerView.getContext();
			if (ScreenUtils.isLargeScreen(context)) {
				int recyclerViewWidth = recyclerView.getWidth();
				int maxScreenDimension = ScreenUtils.getMaxScreenDimension(context);
				// Example: sc 2 and a larger screen dimension of 1280 give a target of 640; with a
				// view width of 1200, i=1 gives a difference of 560 and i=2 gives 40, so the best
				// is 2; at i=3 the difference is 240, which exceeds the last one, so the loop
				// stops and returns 2.
				int item_maxwidth = maxScreenDimension / sc;
				int leastColumnCount = sc;
				int leastDifference = Integer.MAX_VALUE;
				int lastDifference = Integer.MAX_VALUE;
				// Tries the counts from 1 up to sc + 8, e.g. sc = 3 tests 1 to 11.
				int maxColumnCount = sc + 9;
				// pick the column count whose item width is closest to item_maxwidth
				for (int i = 1; i < maxColumnCount; i++) {
					int child_width = (recyclerViewWidth / i);
					int difference = Math.abs(child_width - item_maxwidth);
					if (difference < leastDifference) {
						leastColumnCount = i;
						leastDifference = difference;
					}
					else if (difference > lastDifference) {
						break;
					}
					lastDifference = difference;
				}
				return leastColumnCount;
			}
			else {
				return sc;
			}
		}
}
