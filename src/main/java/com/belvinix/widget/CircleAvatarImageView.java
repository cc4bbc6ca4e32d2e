/*
 * Image view built in code that center-crops its picture, caps its measured size at the given
 * maximums, and clips drawing to a centered circle. onMeasure sets the size and onDraw uses it for
 * the clip.
 */
package com.belvinix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 圆形头像：图片按中心裁剪并剪成圆形，宽高不超过给定的最大值。
 */
public class CircleAvatarImageView extends ImageView {
	private final int maxWidth;
	private final int maxHeight;
	private final Path clipPath = new Path();

	public CircleAvatarImageView(Context context, int maxWidth, int maxHeight) {
		super(context);
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a measured 300x200 with maximums of 150x150 becomes 150x150.
		setMeasuredDimension(Math.min(getMeasuredWidth(), maxWidth), Math.min(getMeasuredHeight(), maxHeight));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		// The radius is half the shorter side, so a 150x100 view gets a circle of radius 50
		// centered at (75, 50).
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save/restore limits the clip to this view's own drawing.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
