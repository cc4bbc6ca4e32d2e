/*
 * Frees the bitmaps behind view backgrounds, walking depth-first into child views when built with
 * recursive set.
 */
package com.belvinix.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * 页面销毁时回收控件背景图的位图；recursive 为 true 时连同所有子控件的背景一起回收。
 */
public class RecycleBitmapInLayout {
	private final boolean recursive;

	public RecycleBitmapInLayout(boolean recursive) {
		this.recursive = recursive;
	}

	/** 去掉 view 的位图背景并回收位图，view 为 null 时什么也不做 */
	public void recycleBackgroundBitMap(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
			// The background is detached before its bitmap is recycled, so the view is not left
			// drawing a recycled bitmap; backgrounds that are not bitmaps stay in place.
			view.setBackgroundDrawable(null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		if (recursive && view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recycleBackgroundBitMap(group.getChildAt(i));
			}
		}
	}
}
