/*
 * Shows adapter strings in a vertical wheel with the current item centred, and changes the current
 * item by drag or tap. onTouchEvent adds up a drag offset and steps currentItem through
 * setCurrentItem each time the offset passes half a row. onDraw paints the rows shifted by that
 * offset. setCurrentItem wraps or rejects the index and notifies listeners. On release the offset
 * goes back to 0, so the wheel snaps to the current item at once.
 */
package com.belvinix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚动的选择滚轮：中间一行为选中项，上下拖动换项，松手后停在最近的一项；点中间行上方或下方的项则滚到那一项。
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	/** 0: 选中行上下各一条线; 1: 选中行画成整条高亮底色 */
	private int topLineStyle = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int itemHeight;
	/** 拖动中的位移（像素），向下为正 */
	private float scrollOffset = 0;
	private float lastY, downY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFF3FA9D8);
		linePaint.setStrokeWidth(2);
		// Row height is 2.2 times the 18sp text size: 36px text gives 79px rows.
		itemHeight = (int) (textPaint.getTextSize() * 2.2f);
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (currentItem >= count) {
			// Clamps the index only when the new adapter is shorter; listeners are not told of
			// this change.
			currentItem = Math.max(0, count - 1);
		}
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		invalidate();
	}

	public void setTopLineStyle(int style) {
		topLineStyle = style;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 选中第index项；循环滚轮的越界位置按项数取余，非循环滚轮忽略越界位置。位置变了才通知监听者。
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// Wraps both ways: index -1 with 10 items gives ((-1 % 10) + 10) % 10 = 9.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default width fits a six-character sample string plus padding; the height is
		// visibleItems rows, e.g. 5 × 79 = 395px plus padding.
		int width = (int) textPaint.measureText("一二三四五六") + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getItemsCount();
		float centerY = getHeight() / 2f;
		float top = centerY - itemHeight / 2f;
		if (topLineStyle == 1) {
			// The same paint draws the two lines, so its full alpha is restored after the faint
			// band.
			linePaint.setAlpha(60);
			canvas.drawRect(0, top, getWidth(), top + itemHeight, linePaint);
			linePaint.setAlpha(255);
		} else {
			canvas.drawLine(0, top, getWidth(), top, linePaint);
			canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
		}
		if (count == 0) {
			return;
		}
		float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
		// One extra row is drawn past each edge so that rows sliding in during a drag are visible:
		// 5 visible items draw i from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			}
			String text = adapter.getItem(index);
			// Rows for which the adapter returns null are skipped.
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollOffset;
			// Text fades with distance from the centre: alpha falls from 255 on the centre row to
			// 51 at 3.5 rows away when 5 items are visible.
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
			textPaint.setColor(i == 0 ? 0xFF333333 : 0xFF888888);
			textPaint.setAlpha((int) (255 * (1 - distance * 0.8f)));
			// Subtracting the mean of ascent and descent centres the glyphs vertically on y.
			canvas.drawText(text, getWidth() / 2f, y - textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = getItemsCount();
		if (!isEnabled() || count == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = event.getY();
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += event.getY() - lastY;
			lastY = event.getY();
			// 位移超过半行就换到相邻项，非循环滚轮到头后不再移动
			while (scrollOffset > itemHeight / 2f && (cyclic || currentItem > 0)) {
				// With 80px rows, an offset of 50 passes the half-row mark of 40, so the previous
				// item becomes current and the offset becomes -30. The loop also covers a fast
				// drag that crosses several rows in one event.
				scrollOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (scrollOffset < -itemHeight / 2f && (cyclic || currentItem < count - 1)) {
				scrollOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			if (!cyclic) {
				// At a non-cyclic end the offset stays within half a row, so the end item can be
				// pulled only that far.
				scrollOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, scrollOffset));
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 几乎没有拖动算点击：点中的是哪一行就选哪一行
			if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getY() - downY) < itemHeight / 4f) {
				// Counts rows from the centre to the tap point, rounded: a tap 170px below the
				// centre with 80px rows gives round(2.125) = 2, which selects the item two below.
				// An out-of-range result on a non-cyclic wheel is ignored by setCurrentItem.
				int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
				setCurrentItem(currentItem + rows);
			}
			scrollOffset = 0;
			invalidate();
			break;
		}
		// Every action is consumed, so the rest of the gesture keeps arriving here.
		return true;
	}
}
