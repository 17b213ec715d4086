/*
 * Measures and places children with the same row-wrapping walk. A cursor moves right by each
 * child's width plus its horizontal spacing and drops to a new row when the child would pass the
 * inner width. onMeasure sums the row heights, each row being its largest child height plus
 * vertical spacing, and onLayout repeats the walk on the measured sizes. Gone children take no
 * space.
 */
package com.evdarix.mlks.core.ui.search.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, starting a new row when the next child does not
 * fit; each child's LayoutParams give the space after it and below its row.
 */
public class FlowLayout extends ViewGroup
{
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public final int horizontalSpacing;
		public final int verticalSpacing;
		
		public LayoutParams(int horizontalSpacing, int verticalSpacing)
		{
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}
	
	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an unspecified width nothing wraps, so all children fall on one row.
		final boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			child.measure(MeasureSpec.makeMeasureSpec(width, bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			final LayoutParams lp = spacings(child);
			// The x > 0 test puts a child wider than the row alone on the current row instead of
			// leaving an empty row before it.
			if (bounded && x > 0 && x + child.getMeasuredWidth() > width)
			{
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			// Taken before the spacing is added, so the trailing spacing after a row's last child
			// does not widen the layout.
			maxWidth = Math.max(maxWidth, x + child.getMeasuredWidth());
			x += child.getMeasuredWidth() + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
		}
		// The height is the finished rows in y plus the last row, still held in rowHeight,
		// including its vertical spacing.
		setMeasuredDimension(resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int width = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			final LayoutParams lp = spacings(child);
			// Wraps on the laid-out width, which gives the same rows as onMeasure when that width
			// was bounded.
			if (x > 0 && x + child.getMeasuredWidth() > width)
			{
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y,
					getPaddingLeft() + x + child.getMeasuredWidth(), getPaddingTop() + y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
		}
	}
	
	private static LayoutParams spacings(View child)
	{
		// Children without these params get zero spacing.
		return child.getLayoutParams() instanceof LayoutParams ? (LayoutParams) child.getLayoutParams() : new LayoutParams(0, 0);
	}
}
