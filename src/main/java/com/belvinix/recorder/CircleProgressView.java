/*
 * Draws a percentage as a translucent ring with a blue arc over it and the number in the middle.
 * setProgress stores a clamped value, and invalidate makes onDraw repaint with it.
 */
package com.belvinix.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 视频下载进度：灰色圆环上按百分比画一段蓝色圆弧，中间写百分数。
 */
public class CircleProgressView extends View {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	/** 已下载的百分比 0-100 */
	private int progress = 0;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4 * density);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** 设置进度，percent 为 0-100 的百分比 */
	public void setProgress(int percent) {
		// Clamped to 0-100, so 150 draws as 100 and -5 as 0.
		progress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is the centred square inset by half the stroke, so the ring is not clipped. A
		// 200x100 view at density 2 has stroke 8 and an oval from 54,4 to 146,96.
		float half = ringPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
				(getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
		ringPaint.setColor(0x88FFFFFF);
		canvas.drawArc(oval, 0, 360, false, ringPaint);
		ringPaint.setColor(0xFF3FA9D8);
		// Starts at -90, the top, and sweeps clockwise; 25 percent sweeps 90 degrees.
		canvas.drawArc(oval, -90, progress * 360 / 100f, false, ringPaint);
		canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
	}
}
