/*
 * Lays out children in wrapping rows. onMeasure measures each child at its natural width and the
 * row height, then runs place without positioning to count rows for its own height. onLayout runs
 * place again to position the children. Both passes use the same wrap rule, so the counted rows
 * match the laid-out rows.
 */
package com.belvinix.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 标签流式布局：子控件从左到右排，一行放不下就换行。每行高 setHeight 给的像素，
 * 标签之间、行之间和四周都留 15 像素，与 ShowProfileNewActivity.showTags 算的高度一致。
 */
public class MyViewGroup extends ViewGroup {
	private static final int SPACING = 15;
	private int rowHeight;

	public MyViewGroup(Context context) {
		super(context);
	}

	/** 每行的高度，像素 */
	public void setHeight(int height) {
		rowHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		int rows = place(width, false);
		// Height is SPACING plus one row height and one SPACING per row: 2 rows of 40px give 15 +
		// 2 × 55 = 125, and no visible children give 15.
		setMeasuredDimension(width, resolveSize(SPACING + rows * (rowHeight + SPACING), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	/** 按宽度 width 排一遍子控件（layout 为 true 时摆放），返回行数；宽度为 0 时不换行 */
	private int place(int width, boolean layout) {
		int rows = 0;
		int x = SPACING;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			// The first visible child always opens row 1. A child wraps only when its row already
			// holds another, so a child wider than the view still gets a row of its own; for
			// example, with width 300 a third 100px child at x 245 wraps because 245 + 100 + 15 >
			// 300.
			if (rows == 0 || width > 0 && x > SPACING && x + w + SPACING > width) {
				rows++;
				x = SPACING;
			}
			if (layout) {
				int y = SPACING + (rows - 1) * (rowHeight + SPACING);
				child.layout(x, y, x + w, y + rowHeight);
			}
			x += w + SPACING;
		}
		return rows;
	}
}
