/*
 * Keeps a crop frame inside a bounds rectangle and lets the user drag it. setPos stores the bounds
 * and centres the first frame in them. On ACTION_DOWN, onTouchEvent decides whether a corner or
 * the whole frame is being dragged, then moves or resizes the frame on each ACTION_MOVE, and
 * onDraw shades everything outside the frame. Call setMinBounds, setIsScale and setSquare before
 * setPos, because setPos reads them to size the first frame. getFinalPos returns a copy of the
 * frame.
 */
package com.belvinix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 裁剪框：盖在图片上的矩形框，框外变暗。拖框内移动整个框，拖四个角缩放（setIsScale(false) 时只能移动）。
 * 框不出 setPos 给的图片范围、不小于最小宽高，setSquare(true) 时保持正方形。坐标都是本 View 里的像素。
 */
public class MyClipView extends View {
	/**
	 * Bounds that moves and resizes clamp the frame to; empty until setPos is called.
	 */
	private final RectF limit = new RectF();
	private final RectF frame = new RectF();
	private int minWidth = 0;
	private int minHeight = 0;
	private boolean isScale = true;
	private boolean square = false;
	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 触点离角多近（像素）算拖角 */
	private final float cornerTouch;
	/** 正在拖的角：0 左上、1 右上、2 左下、3 右下；-1 移动整个框；-2 没有拖动 */
	private int dragCorner = -2;
	/**
	 * Finger position of the previous event; a move uses the step from it, so it is updated after
	 * every DOWN and MOVE.
	 */
	private float lastX, lastY;

	public MyClipView(Context context) {
		this(context, null);
	}

	public MyClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The hit zone reaches 24dp each way, so a touch inside a 48dp square centred on a corner
		// grabs that corner.
		cornerTouch = 24 * density;
		shadePaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
	}

	public void setMinBounds(int minW, int minH) {
		minWidth = minW;
		minHeight = minH;
	}

	public void setIsScale(boolean isScale) {
		this.isScale = isScale;
	}

	public void setSquare(boolean square) {
		this.square = square;
	}

	/** 图片在本 View 里的范围；框先占满它（正方形时取居中的最大正方形，只能移动时取最小宽高） */
	public void setPos(float left, float right, float top, float bottom) {
		// Parameter order is left, right, top, bottom, unlike RectF.set, which takes left, top,
		// right, bottom.
		limit.set(left, top, right, bottom);
		float w = limit.width(), h = limit.height();
		// In move-only mode with a minimum size, the first frame shrinks to that minimum: bounds
		// 400x300 and a minimum of 200x100 give a 200x100 frame centred in the bounds.
		if (!isScale && minWidth > 0 && minHeight > 0) {
			w = Math.min(w, minWidth);
			h = Math.min(h, minHeight);
		}
		if (square) {
			// Square mode takes the shorter side: bounds 400x300 give a 300x300 frame from x 50 to
			// 350.
			w = h = Math.min(w, h);
		}
		frame.set(limit.centerX() - w / 2, limit.centerY() - h / 2, limit.centerX() + w / 2, limit.centerY() + h / 2);
		invalidate();
	}

	public RectF getFinalPos() {
		return new RectF(frame);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		// Top and bottom strips span the full width, while the side strips cover only the frame's
		// rows, so no area is darkened twice.
		canvas.drawRect(0, 0, width, frame.top, shadePaint);
		canvas.drawRect(0, frame.bottom, width, height, shadePaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, shadePaint);
		canvas.drawRect(frame, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Corners are looked for only when scaling is on. A touch inside the frame moves it;
			// any other touch returns false, so Android sends no more of that gesture here.
			dragCorner = isScale ? findCorner(x, y) : -2;
			if (dragCorner == -2 && frame.contains(x, y)) {
				dragCorner = -1;
			}
			lastX = x;
			lastY = y;
			return dragCorner != -2;
		case MotionEvent.ACTION_MOVE:
			if (dragCorner == -1) {
				// Clamps the step so the frame stays in the bounds: frame right 350, bounds right
				// 400 and a finger step of +80 give dx = min(80, 50) = 50.
				float dx = Math.max(limit.left - frame.left, Math.min(x - lastX, limit.right - frame.right));
				float dy = Math.max(limit.top - frame.top, Math.min(y - lastY, limit.bottom - frame.bottom));
				frame.offset(dx, dy);
			} else if (dragCorner >= 0) {
				resizeFrame(x, y);
			}
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		default:
			// Up, cancel and any other action end the drag.
			dragCorner = -2;
			return true;
		}
	}

	private int findCorner(float x, float y) {
		for (int i = 0; i < 4; i++) {
			// Even indexes take the left edge and indexes below 2 take the top edge; corners are
			// tried from 0 to 3, so on a small frame whose zones overlap the lowest index wins.
			float cx = i % 2 == 0 ? frame.left : frame.right;
			float cy = i < 2 ? frame.top : frame.bottom;
			if (Math.abs(x - cx) < cornerTouch && Math.abs(y - cy) < cornerTouch) {
				return i;
			}
		}
		return -2;
	}

	/** 拖的角跟着手指，对角不动 */
	private void resizeFrame(float x, float y) {
		// dirX and dirY are -1 when the dragged corner is on the left or top; the opposite corner
		// (ax, ay) is the anchor that stays put.
		int dirX = dragCorner % 2 == 0 ? -1 : 1;
		int dirY = dragCorner < 2 ? -1 : 1;
		float ax = dirX < 0 ? frame.right : frame.left;
		float ay = dirY < 0 ? frame.bottom : frame.top;
		float maxW = dirX < 0 ? ax - limit.left : limit.right - ax;
		float maxH = dirY < 0 ? ay - limit.top : limit.bottom - ay;
		float minW = Math.min(minWidth, limit.width());
		float minH = Math.min(minHeight, limit.height());
		// Width is the finger's distance from the anchor, capped by the room to the bounds and
		// floored at the minimum. Anchor 350, finger x 100 and bounds left 0 give min(250, 350) =
		// 250. A finger past the anchor gives a negative value, which falls back to the minimum,
		// so the frame does not flip.
		float w = Math.max(minW, Math.min((x - ax) * dirX, maxW));
		float h = Math.max(minH, Math.min((y - ay) * dirY, maxH));
		if (square) {
			// The square side is the smaller of w and h, raised to the larger minimum and then
			// capped by the smaller room, so the room wins when the two conflict.
			w = h = Math.min(Math.max(Math.min(w, h), Math.max(minW, minH)), Math.min(maxW, maxH));
		}
		float left = dirX < 0 ? ax - w : ax;
		float top = dirY < 0 ? ay - h : ay;
		frame.set(left, top, left + w, top + h);
	}
}
