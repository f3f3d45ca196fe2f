/*
 * A GridLayoutManager that, once attached to a RecyclerView, swaps the requested column count for
 * one whose column width best matches a target width from ScreenUtils, but only when ScreenUtils
 * reports an adaptive grid. The requested count is kept in spanCount, and the computed count is
 * passed straight to GridLayoutManager. If the view has no width yet, a one-shot layout listener
 * recomputes the count after layout.
 */
package com.lanvelin.laguminang;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * This is the requested count that the fit starts from, not the count being applied.
	 */
	protected int spanCount;

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * The search only adds columns, never removes them. For example, with a target of 1200px and
	 * spanCount 3, the best width is 400. A 2000px view gives deltas of 266, 100, 0 and 67 for 3
	 * to 6 columns, so it stops at 6 and returns 5. A 1000px view gives 67 and then 150, so it
	 * returns 3. When detached, or when the width is 0, it returns spanCount.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		int result = (recyclerView == null ? spanCount : -1);

		if (recyclerView != null) {
			final int widthPx = recyclerView.getWidth();

			if (widthPx == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
				result = spanCount;
			} else {
				final Context context = recyclerView.getContext();

				if (ScreenUtils.isAdaptiveGrid(context)) {
					final int bestWidthPx = ScreenUtils.getTargetGridWidth(context) / spanCount;
					int idealDelta = Integer.MAX_VALUE, previousDelta = Integer.MAX_VALUE, delta;

					result = spanCount;

					// Try up to nine column counts, stopping once the fit gets worse than the previous one
					for (int i = 0; i < 9; i++) {
						final int col = spanCount + i;
						final int colWidthPx = (widthPx / col);

						delta = Math.abs(colWidthPx - bestWidthPx);

						if (delta < idealDelta) {
							idealDelta = delta;
							result = col;
						} else if (delta > previousDelta) {
							break;
						}

						previousDelta = delta;
					}
				} else {
					result = spanCount;
				}
			}
		}

		return(result);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		// A weak reference, so the manager does not keep the view alive.
		recyclerViewRef = new WeakReference<>(view);
		// Set through GridLayoutManager, so spanCount keeps the given count that the fit is
		// computed from, and columns don't grow on each attach.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		// Once cleared, computeSpanCount returns the requested count.
		recyclerViewRef = new WeakReference<>(null);
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Removes itself on the first layout, so it fires once for each registration, and then applies
	 * the count fitted to the measured width.
	 */
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView newRecyclerView) {
			recyclerView = newRecyclerView;
		}

		@Override
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// Before Jelly Bean, only the older removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
