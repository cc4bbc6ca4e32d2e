/*
 * Clips the image to a rounded rectangle and can darken it while it is pressed. The constructor
 * reads the corner radii and the click flag from XML. drawableStateChanged sets or clears a colour
 * filter as the pressed state changes. onDraw clips the canvas before letting ImageView draw.
 */
package com.belvinix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belvinix.R;

/**
 * 圆角图片；点击效果打开时按下变暗。
 * XML属性：roundWidth、roundHeight（圆角，默认5dp），roundClick（点击效果）。
 */
public class RoundAngleImageView extends ImageView {

	private float roundWidth;
	private float roundHeight;
	private boolean clickAnimation = false;
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundAngleImageView(Context context) {
		this(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The default radius is 5dp converted to pixels, e.g. 10px at density 2; XML values
		// override it.
		roundWidth = 5 * context.getResources().getDisplayMetrics().density;
		roundHeight = roundWidth;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, roundWidth);
			roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, roundHeight);
			clickAnimation = a.getBoolean(R.styleable.RoundAngleImageView_roundClick, false);
			// The TypedArray is returned for reuse once its values are read.
			a.recycle();
		}
	}

	public void setClickAnimation(boolean clickAnimation) {
		this.clickAnimation = clickAnimation;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (clickAnimation && isPressed()) {
			setColorFilter(0x55000000, PorterDuff.Mode.SRC_ATOP);
		} else if (clickAnimation) {
			clearColorFilter();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		// The path is rebuilt on every draw from the current size, so the rounding follows size
		// changes.
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		int saveCount = canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		// Restoring the saved state keeps the clip from reaching anything drawn after this view.
		// Only ImageView.onDraw sits inside the clip, so the background, drawn before onDraw, is
		// not rounded.
		canvas.restoreToCount(saveCount);
	}
}
