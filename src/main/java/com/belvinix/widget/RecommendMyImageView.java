/*
 * Draws the image and then, while highlighting is on and the view is pressed, fills it with a dark
 * cover.
 */
package com.belvinix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 题目图片：开启“高亮”后，按下时在图片上盖一层半透明的暗色，表示可以点击。
 */
public class RecommendMyImageView extends ImageView {
	private static final int PRESSED_COVER = 0x55000000;
	private boolean light = false;

	public RecommendMyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 开启或关闭按下时的高亮 */
	public void setLight(boolean light) {
		this.light = light;
		invalidate();
	}

	/** 关闭高亮（图片不可点时） */
	public void setNotLight() {
		setLight(false);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on every state change, so the cover appears and disappears as a press starts and
		// ends.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (light && isPressed()) {
			canvas.drawColor(PRESSED_COVER);
		}
	}
}
