/*
 * Each outer row is a recycled horizontal LinearLayout. Its children go back to the inner adapter
 * as convertViews, so views are reused one column slot at a time. The observer added in the
 * constructor passes the inner adapter's change and invalidation events on to this adapter's own
 * observers.
 */
package com.belvinix.activity.profile;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 让 ListView 按网格显示：把内层适配器的条目每 columnCount 个排成一行。内层适配器
 * notifyDataSetChanged 时这里跟着刷新。
 */
public class ColumnAdapter<T extends BaseAdapter> extends BaseAdapter {
	private final Context context;
	private final T adapter;
	/**
	 * Must be at least 1, since getCount divides by it.
	 */
	private int columnCount = 1;

	public ColumnAdapter(Context context, T adapter) {
		this.context = context;
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** 每行的格数 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and 0 items give 0 rows.
		return (adapter.getCount() + columnCount - 1) / columnCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 一行是一个横向 LinearLayout，第 i 格交给内层适配器的第 position * columnCount + i 项；末行空格隐藏 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
		}
		for (int i = 0; i < columnCount; i++) {
			int index = position * columnCount + i;
			// The i-th child of a recycled row is offered to the inner adapter as convertView; a
			// new row has none, so null is passed.
			View cell = row.getChildAt(i);
			if (index < adapter.getCount()) {
				View view = adapter.getView(index, cell, row);
				// A view the inner adapter returns anew takes the old cell's slot, which keeps the
				// column order.
				if (view != cell) {
					if (cell != null) {
						row.removeViewAt(i);
					}
					row.addView(view, i);
				}
				view.setVisibility(View.VISIBLE);
			} else if (cell != null) {
				// INVISIBLE keeps the cell's width, so cells in the last row stay lined up with
				// the columns above. With 7 items in 3 columns, row 2 holds item 6 and hides slots
				// 1 and 2.
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return row;
	}
}
