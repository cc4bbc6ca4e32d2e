/*
 * Forwards every size change of this layout to one listener. It also reports a keyboard change
 * whenever the height changes after the first layout, which is read as the soft keyboard showing
 * or hiding.
 */
package com.belvinix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 把自身大小的变化（软键盘弹出或收起）告诉监听者。
 */
public class CustomRelativeLayout extends RelativeLayout {

	private KeyboardChangeListener listener;

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnKeyboardChangeListener(KeyboardChangeListener listener) {
		// Only one listener is held: a new one replaces the old, and null turns off reporting.
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			// Raw size changes go out on every call, including the first layout.
			listener.onSizeChanged(w, h, oldw, oldh);
			// oldh为0是第一次布局，之后高度变化即键盘弹出或收起
			if (oldh != 0 && oldh != h) {
				listener.onKeyboardChange();
			}
		}
	}

	public interface KeyboardChangeListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);

		void onKeyboardChange();
	}
}
